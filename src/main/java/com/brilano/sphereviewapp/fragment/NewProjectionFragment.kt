/*
 * Screen for starting a new panorama project. The user picks photos through PickPhotoView, and the
 * chosen paths arrive back in getSelectImages. That method keeps only JPG files whose width is
 * exactly twice their height and appends them to dataset. dataset is the same list the
 * RecyclerView adapter shows, so each change is followed by notifyDataSetChanged, and the list is
 * hidden whenever it is emptied. The title bar's submit action checks the photos, project name and
 * token, opens ProjectionInfosEditActivity with that data and resets the form. onCreateView must
 * run before the other methods, because it sets the fields they read.
 */
package com.brilano.sphereviewapp.fragment

import android.content.Intent
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brilano.sphereviewapp.Activity.ProjectionInfosEditActivity
import com.brilano.sphereviewapp.MainActivity
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.werb.pickphotoview.PickPhotoView

class NewProjectionFragment : BaseFragmet() {

    /**
     * Root view inflated in onCreateView and handed to initUI.
     */
    lateinit var _view: View

    /**
     * Assigned at the end of initUI, so getSelectImages and the adapter's delete button can only
     * use it after onCreateView has run.
     */
    private lateinit var  recyclerView: RecyclerView
     /**
      * Passed by reference to MyAdapter, so adding, removing or clearing items here changes what
      * the list displays once the adapter is notified.
      */
     var dataset: ArrayList<SelectImage> = ArrayList()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        _view = inflater.inflate(R.layout.add_new_projection_fragment, container, false)
        val titleBar: TitleBar = _view.findViewById(R.id.title_bar)
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitle("新建全景")
        titleBar.setTitleColor(Color.BLACK)
        titleBar.setActionTextColor(Color.parseColor("#007aff"))
        titleBar.addAction(object : TitleBar.TextAction("提交") {
            override fun performAction(view: View) {
                // The checks run in order (photos, then project name, then token), and the first
                // one that fails shows a toast and stops the submit.
                if(dataset.isEmpty()) {

                    Toast.makeText(context, "没有选择照片", Toast.LENGTH_LONG).show()
                    return
                }

                val et = this@NewProjectionFragment.view!!.findViewById<EditText>(R.id.editText)

                if(et.text.isEmpty()){

                    Toast.makeText(context, "没有输入项目名", Toast.LENGTH_LONG).show()

                    return

                }

                if(token == null || token!!.isEmpty()){

                    Toast.makeText(context, "请登陆", Toast.LENGTH_LONG).show()

                    return
                }


               // Builds two parallel lists in which index i of each describes the same photo. A
               // null name or path becomes an empty string so both lists keep the same length.
               val photoPaths = ArrayList<String>()
                val photoNames =  ArrayList<String>()
                for (item in dataset) {
                    photoNames.add(item.name ?: "")
                    photoPaths.add(item.path ?:"")
                }

                val intent = Intent(this@NewProjectionFragment.context, ProjectionInfosEditActivity::class.java)
                val nameEditText = this@NewProjectionFragment.view!!.findViewById<EditText>(R.id.editText)
                intent.putExtra("project_name",nameEditText.text.toString())
                intent.putExtra("photo_paths",photoPaths)
                intent.putExtra("photo_names", photoNames)

                Tools.jumpToOtherAcitvity(false, activity!!, intent)
                // Resets the form after launching the next screen. The extras were built from the
                // new photoPaths and photoNames lists, so clearing dataset does not empty them.
                dataset.clear()
               val et1 = this@NewProjectionFragment.view!!.findViewById<EditText>(R.id.editText)
               et1.text.clear()
               recyclerView.adapter?.notifyDataSetChanged()
               // Hidden to match the empty state that getSelectImages and the delete button also
               // use.
               recyclerView.visibility = View.INVISIBLE
            }
        })

        initUI(_view)
        return _view
    }




    fun initUI(view: View){
        val button = view.findViewById<Button>(R.id.pick_photos)
        button.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                (activity as MainActivity).setSelectPhotoTarget(2)
                PickPhotoView.Builder(activity!!)
                    .setPickPhotoSize(10)              //number of check box icon
                    .setClickSelectable(true)          //support click icon set check box
                    .setShowCamera(true)               //set show camera
                    .setSpanCount(3)                   //set span count
                    .setLightStatusBar(true)           //set light status bar style
                    .setStatusBarColor(R.color.white)
                    .setToolbarColor(R.color.white)
                    .setToolbarTextColor(R.color.black)
                    .setSelectIconColor(R.color.pink)

                    .setShowGif(false)
                    .start()
            }

        })

        // This local shadows the field until the assignment at the end of initUI stores it.
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycle_view)
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true)

        // use a linear layout manager
        val layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = layoutManager


        // specify an viewAdapter
        recyclerView.adapter = MyAdapter(dataset)
        // 4dp is converted to pixels for the current screen density before it is used as the
        // spacing.
        recyclerView.addItemDecoration(SpacesItemDecoration(dp2px(4F)));
        this.recyclerView = recyclerView
    }

    /**
     * Receives the picked file paths and appends the matching ones, so repeated picks add to the
     * current selection rather than replacing it.
     */
    override fun getSelectImages(paths: ArrayList<String>) {
        super.getSelectImages(paths)
        println("--> from new projection frgment")

        var newSelectImageDataset = ArrayList<SelectImage>()
        for(selectImageUrl in paths){

            // The name is the text after the last "/", and the extension is the text after the
            // last "." in that name. For example, "/dcim/pano.JPG" gives name "pano.JPG" and
            // extension "JPG". A name with no dot gives the whole name as the extension, which
            // then fails the check.
            val selectImageName = selectImageUrl.split("/").last()
            val extension = selectImageName.split(".").last()

            // Only "jpg" and "JPG" pass. Other cases and extensions such as "jpeg" or "png" skip
            // the file.
            if(extension == "jpg" || extension == "JPG"){

            }
            else{
                continue
            }

            // Only keep panoramas with a 2:1 aspect ratio
            var option = BitmapFactory.Options()
            // With inJustDecodeBounds set, decodeFile reads only the image size into outWidth and
            // outHeight and does not allocate pixels.
            option.inJustDecodeBounds = true
            BitmapFactory.decodeFile(selectImageUrl, option)
            val w = option.outWidth;
            val h = option.outHeight;

            // A 4000x2000 image is kept. A 4000x3000 image is skipped. An unreadable file reports
            // -1 for both sizes, and -1 == -2 is false, so it is skipped too.
            if(w == 2*h){
                newSelectImageDataset.add(SelectImage(selectImageName, selectImageUrl))
            }


        }

        dataset.addAll(newSelectImageDataset)

        // The list is made visible even when no file passed the filter.
        recyclerView.visibility = View.VISIBLE
        recyclerView.adapter?.notifyDataSetChanged()
    }

    data class SelectImage(
        var name:String? = null,
        var path: String? = null)

    /**
     * Shows one row per dataset entry, with the image loaded from its path and a delete button.
     */
    inner class MyAdapter(private val myDataset: ArrayList<SelectImage>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {

        // Provide a reference to the views for each data item
        inner class MyViewHolder(val view: View): RecyclerView.ViewHolder(view){
            var imageview: ImageView = view.findViewById(R.id.image_view)
            var delbtn: Button = view.findViewById(R.id.del_btn)

        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            // create a new view
            val inflater = LayoutInflater.from(parent.context)
            val myView = inflater.inflate(R.layout.linear_recycle_view_select_images_item,parent, false)

            return MyViewHolder(myView)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            Glide.with(this@NewProjectionFragment).load(myDataset[position].path).into(holder.imageview)

            holder.delbtn.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {
                    // Removes the entry from the shared dataset list and rebinds every row. The
                    // list is hidden once nothing is left.
                    myDataset.removeAt(position)

                    recyclerView.adapter?.notifyDataSetChanged()

                    if(myDataset.isEmpty()){
                        recyclerView.visibility = View.INVISIBLE
                    }


                }

            })
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = myDataset.size
    }

    companion object{
        /**
         * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 4dp at density
         * 2.75 gives 11.0 + 0.5 = 11.5, which becomes 11.
         */
        fun dp2px(dpValue: Float): Int {
            val scale: Float = Resources.getSystem().getDisplayMetrics().density
            return (dpValue * scale + 0.5f).toInt()
        }
    }

     inner class SpacesItemDecoration(private val space:Int): RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {

            // Every row gets left, right and bottom spacing. The gap between two rows is therefore
            // only the upper row's bottom space.
            outRect.left = space
            outRect.right = space
            outRect.bottom = space

            // Add top margin only for the first item to avoid double space between items
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = space
            }
        }
    }

}
