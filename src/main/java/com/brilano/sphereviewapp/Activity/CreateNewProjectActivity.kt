/*
 * Lets the user pick photos, enter a project name and submit both to ProjectionInfosEditActivity.
 * initUI styles the status bar and title bar, wires the submit action and pick button, and binds
 * the RecyclerView to the shared dataset list. The pick button starts PhonePhotoActivity.
 * onActivityResult replaces dataset with the returned image paths and shows the list. The
 * adapter's delete button and the submit action both change that same list. Submit checks for
 * photos, a name and TOKEN, in that order. It then sends index-aligned name and path lists as
 * Intent extras and resets the screen.
 */
package com.brilano.sphereviewapp.Activity

import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.brilano.sphereviewapp.Activity._new.PhonePhotoActivity
import com.brilano.sphereviewapp.Activity._new.getChildren
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.Tools
import com.brilano.sphereviewapp.fragment.NewProjectionFragment
import android.content.Intent

class CreateNewProjectActivity : NavigationActivity() {
    /**
     * The adapter is built on this same list object, so changes here show in the list after a
     * notify call. Change it in place; reassigning it would leave the adapter on the old list.
     */
    var dataset = ArrayList<SelectImage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_new_projection_fragment)

        initUI()
    }

    private fun initUI() {

        // Versions where hasKitKat() is true but hasLollipop() is false only get a translucent
        // status bar; the Lollipop branch paints a transparent one instead.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            // Transparent status bar
            val window = window
            // The translucent flags must be cleared for FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and
            // statusBarColor to take effect.
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            val decorView = window.decorView
            decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and above this replaces the flags set in the Lollipop branch, so LAYOUT_STABLE
            // is dropped. LIGHT_STATUS_BAR gives dark icons over the transparent bar.
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }

        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        // Eight hex digits parse as AARRGGBB, and alpha 00 makes this background fully
        // transparent.
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))
        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitleColor(Color.BLACK)
        titleBar.setActionTextColor(Color.parseColor("#007aff"))

        titleBar.setLeftImageResource(R.drawable.back_icon_blue)
        titleBar.setLeftText("返回")
        titleBar.setTitle("新建全景")

        titleBar.setDividerColor(Color.GRAY)
        titleBar.setLeftClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })

        val submitAction: TitleBar.Action = object : TitleBar.TextAction("提交") {
            override fun performAction(view: View) {
                // Checks run photos first, then name, then TOKEN, so only the first failure is
                // shown as a toast.
                if (dataset.isEmpty()) {
                    Toast.makeText(this@CreateNewProjectActivity, "没有选择照片", Toast.LENGTH_LONG).show()
                    return
                }
                val editText = findViewById<EditText>(R.id.editText)
                // This is the live Editable, not a copy; the name sent on is read again with
                // toString before the field is cleared below.
                val strProjectName = editText.text
                if (strProjectName.isEmpty()) {
                    Toast.makeText(this@CreateNewProjectActivity, "没有输入项目名", Toast.LENGTH_LONG).show()
                    return
                } else if (TOKEN.isNullOrEmpty()) {
                    Toast.makeText(this@CreateNewProjectActivity, "请登陆", Toast.LENGTH_LONG).show()
                    return
                }

                val photo_paths = ArrayList<String>()
                val photo_names = ArrayList<String>()
                for (selectImage: SelectImage in dataset)
                {
                    // Null fields become empty strings so both lists keep one entry per photo.
                    // Picker results always carry name "", so three photos give three "" names and
                    // three paths.
                    val name: String = selectImage.name ?: ""
                    photo_names.add(name)
                    val path: String = selectImage.path ?: ""
                    photo_paths.add(path)
                }

                val intent = Intent(this@CreateNewProjectActivity, ProjectionInfosEditActivity::class.java)
                intent.putExtra("project_name", editText.text.toString())
                intent.putExtra("photo_paths", photo_paths)
                intent.putExtra("photo_names", photo_names)
                Tools.jumpToOtherAcitvity(false, this@CreateNewProjectActivity, intent)

                // Reset only after the extras are built. The extras hold the separate photo_paths
                // and photo_names lists and a String copy of the name, so clearing here does not
                // empty them.
                dataset.clear()
                editText.text.clear()
                val recyclerView = findViewById<RecyclerView>(R.id.recycle_view)
                recyclerView.adapter?.notifyDataSetChanged()
                // The list stays hidden until onActivityResult delivers a new selection.
                recyclerView.visibility = View.INVISIBLE
            }
        }
        titleBar.addAction(submitAction)


        val parent = findViewById<ConstraintLayout>(R.id.content_view)
        val constraintSet = ConstraintSet()
        for (child in parent.getChildren()) {
            // Views created without an id get one here, before clone, so the set covers every
            // child.
            if (child.id == View.NO_ID) {
                // ConstraintSet needs every child to have an id
                child.id = View.generateViewId()
            }
        }

        constraintSet.clone(parent)
        // The window is laid out fullscreen under the status bar, so the title bar's top is pinned
        // to the parent's top with a nativeBarHeight margin.
        constraintSet.connect(titleBar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, nativeBarHeight)
        constraintSet.applyTo(parent)



        val pickPhotos = findViewById<Button>(R.id.pick_photos)
        pickPhotos.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val newIntent = Intent(this@CreateNewProjectActivity, PhonePhotoActivity::class.java)
                // The selection comes back through onActivityResult below.
                Tools.startActivityForResult(false, this@CreateNewProjectActivity, newIntent)
            }
        })

        val recyclerView = findViewById<RecyclerView>(R.id.recycle_view)
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = layoutManager
        val mAdapter = MyAdapter(dataset)
        recyclerView.adapter = mAdapter
        // Gives each item 4dp of spacing, converted to pixels.
        recyclerView.addItemDecoration(
            SpacesItemDecoration(
                NewProjectionFragment.dp2px(
                    4F
                )
            )
        )
    }




    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        println("onActivityResult-->")

        // Only resultCode is compared; requestCode is not checked. A matching result without data
        // or without an "images" list throws at the !! operators.
        if (resultCode == PhonePhotoActivity.RESULT) {
            println("resultCode == PhonePhotoActivity.RESULT")
            val imagesList = data!!.getStringArrayListExtra("images")
            // A new pick replaces the earlier selection rather than appending to it.
            dataset.clear()
            for (imagePath in imagesList!!) {
                dataset.add(SelectImage("", imagePath))
            }

            println(dataset)
            runOnUiThread {
                val recyclerView = findViewById<RecyclerView>(R.id.recycle_view)
                // The list is made visible again because submit, or deleting the last photo, hides
                // it.
                recyclerView.visibility = View.VISIBLE
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }



    /**
     * name and path are nullable; submit turns nulls into empty strings.
     */
    data class SelectImage(var name: String? = null, var path: String? = null);

    inner class MyAdapter(val myDataset: ArrayList<SelectImage>) :
        RecyclerView.Adapter<MyAdapter.MyViewHolder>() {


        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder.
        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Views are looked up once per holder and reused each time it is rebound.
             */
            var imageview: ImageView = view.findViewById(R.id.image_view)
            var delbtn: Button = view.findViewById(R.id.del_btn)
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): MyViewHolder {
            // create a new view
            val imageCard = LayoutInflater.from(parent.context)
                .inflate(R.layout.linear_recycle_view_select_images_item, parent, false)
            return MyViewHolder(imageCard)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            // Glide loads each photo from its file path stored in dataset.
            Glide.with(this@CreateNewProjectActivity).load(myDataset[position].path).into(holder.imageview)
            // The listener captures position at bind time. Because deletion calls
            // notifyDataSetChanged, every row is rebound, so listeners get current positions.
            holder.delbtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    myDataset.removeAt(position)
                    val recyclerView = findViewById<RecyclerView>(R.id.recycle_view)
                    recyclerView.adapter?.notifyDataSetChanged()
                    // Hiding the empty list matches the state submit leaves behind.
                    if (myDataset.isEmpty()) {
                        recyclerView.visibility = View.INVISIBLE
                    }
                }
            })
        }


        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = myDataset.size
    }




    /**
     * Adds space on the left, right and bottom of every item and on top only for the first item.
     * With space 11 px, gaps between rows are 11 px, not 22, and the list's top edge also gets 11
     * px.
     */
    inner class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect, view: View,
            parent: RecyclerView, state: RecyclerView.State
        ) {
            outRect.left = space
            outRect.right = space
            outRect.bottom = space

            // Add top margin only for the first item to avoid double space between items
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = space
            }
        }
    }

    companion object {
        fun dp2px(dpValue: Float): Int {
            // Adding 0.5 before truncating rounds to the nearest pixel. With density 2.75, 4dp
            // gives 4 × 2.75 + 0.5 = 11.5, which becomes 11.
            return (dpValue * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
        }
    }
}
