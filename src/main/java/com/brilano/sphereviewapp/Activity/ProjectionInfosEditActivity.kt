/*
 * Shows a project-details form whose three spinners are filled from server lists, and passes the
 * project name and photo lists it received on to UploadActivity. onCreate reads the required
 * intent extras, and initUI sets up the title bar and view references. onResume then calls
 * loadDatas, which sends three independent Fuel GET requests carrying the token and installs each
 * result as a spinner adapter on the UI thread. The title-bar action starts UploadActivity for a
 * result, and onActivityResult also closes this screen when that activity returns RESULT_CLOSE.
 */
package com.brilano.sphereviewapp.Activity

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import com.github.kittinunf.fuel.Fuel
import com.brilano.sphereviewapp.IndustryType
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Style
import com.brilano.sphereviewapp.TitleBar
import com.brilano.sphereviewapp.WorkType
import com.brilano.sphereviewapp.fragment.Constraint

class ProjectionInfosEditActivity : NavigationActivity() {

    var isLocationEnable = true

    /**
     * Replaced in onCreate by the launching intent's lists and then forwarded unchanged to
     * UploadActivity.
     */
    private var photo_paths = ArrayList<String>()
    private var photo_names = ArrayList<String>()
    private var project_name: String = ""
    private lateinit var styleSpinner: Spinner
    private lateinit var kindSpinner: Spinner
    private lateinit var typeSpinner: Spinner
  private  lateinit var tags: EditText

    var _province:String? = null
    var _city:String? = null
    var _district:String? = null
    var _provinceCode:String? = null
    var _cityCode:String? = null
    var _districtCode:String? = null;
    private var location: EditText? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.project_infos_edit_fragment)
        // All three extras are required: a missing key makes the getter return null and the !!
        // throws, so every caller must supply photo_paths, photo_names and project_name.
        photo_paths = intent.getStringArrayListExtra("photo_paths")!!
        photo_names = intent.getStringArrayListExtra("photo_names")!!
        project_name =  intent.getStringExtra("project_name")!!
        System.out.println(project_name)
        initUI()

    }

    private fun initUI() {
        // KitKat-only devices get a translucent status bar. Lollipop and later clear translucency
        // and draw a transparent status bar themselves, with content laid out behind it.
        if (hasKitKat() && !hasLollipop()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else if (hasLollipop()) {
            val window = window
            window.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        }

        // On API 23+ this assignment replaces the flags set above, so LAYOUT_STABLE is dropped and
        // LIGHT_STATUS_BAR is added, which gives dark status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //23 6.0
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = option
        }
        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        titleBar.setBackgroundColor(Color.parseColor("#0064b4ff"))

        titleBar.setLeftTextColor(Color.WHITE)
        titleBar.setTitleColor(Color.BLACK)
        titleBar.setActionTextColor(Color.parseColor("#007aff"))
        titleBar.setLeftText("返回")
        titleBar.setLeftImageResource(R.drawable.ic_back_icon)
        titleBar.setTitle("项目信息")
        titleBar.setDividerColor(Color.GRAY)
        titleBar.setLeftClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish();
            }
        })
        titleBar.addAction(object : TitleBar.TextAction("新建项目") {
            override fun performAction(view: View) {
                // The name and photo lists go out under the same keys they were read from. Request
                // code 0 is not checked in onActivityResult.
                val intent = Intent(
                    this@ProjectionInfosEditActivity,
                    UploadActivity::class.java
                )
                intent.putExtra("project_name",project_name)
                intent.putExtra("photo_paths",photo_paths)
                intent.putExtra("photo_names",photo_names)
                startActivityForResult(intent, 0)

            }
        })
        // These lateinit views must be bound before onResume calls loadDatas, because its
        // callbacks assign adapters to the spinners.
        styleSpinner = findViewById(R.id.spinner_style)
        kindSpinner = findViewById(R.id.spinner_kind)
        typeSpinner = findViewById(R.id.spinner_type)
        tags = findViewById(R.id.edit_text_tags)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from UploadActivity, so all three lists are
        // fetched again and each spinner gets a new adapter.
        loadDatas()
    }

    private fun loadDatas() {
        // With a null or empty token no request is sent, and the spinners keep their current
        // adapter (none on first display).
        if (!getTOKEN().isNullOrEmpty()) {

            // The three requests may finish in any order. Each callback touches only its own
            // spinner, so their order does not matter.
            Fuel
                .get(Constraint.serverUrl + "/api/zaigou/decorationstyles?token=" + getTOKEN()!!)
                .responseObject(Style.Deserializer()) { request, response, result ->
                    val (reply, error) = result
                    // On an error, a null reply, or a null or empty data list, the callback does
                    // nothing and the spinner keeps its previous adapter.
                    if (error == null && reply != null) {
                        val items = reply.data
                        if (items != null && items.isNotEmpty()) {
                            val datas = ArrayList<String?>()
                            for (item in items) {
                                datas.add(item.name)

                            }
                            val dataAdapter = ArrayAdapter<String?>(
                                this@ProjectionInfosEditActivity,
                                android.R.layout.simple_spinner_item,
                                datas
                            )
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            // The adapter is installed through runOnUiThread because views must be
                            // changed on the main thread. If the callback is already on that
                            // thread, the block runs at once.
                            runOnUiThread {
                                this@ProjectionInfosEditActivity.styleSpinner.adapter = dataAdapter

                            }
                        }
                    }
                }

            Fuel
                .get(Constraint.serverUrl + "/api/user/panocates?token=" + getTOKEN()!!)
                .responseObject(WorkType.Deserializer()) { request, response, result ->
                    val (reply, error) = result
                    if (error == null && reply != null) {
                        val items = reply.data
                        if (items != null && items.isNotEmpty()) {
                            val datas = ArrayList<String?>()
                            for (item in items) {
                                datas.add(item.name)

                            }
                            val dataAdapter = ArrayAdapter<String?>(
                                this@ProjectionInfosEditActivity,
                                android.R.layout.simple_spinner_item,
                                datas
                            )
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            runOnUiThread {
                                this@ProjectionInfosEditActivity.kindSpinner.adapter = dataAdapter
                            }
                        }
                    }
                }

            // The literal 0 is concatenated into the path, giving for example serverUrl +
            // "/api/user/hottags/0?token=abc". Entries are labelled by tagname, not name.
            Fuel
                .get(Constraint.serverUrl + "/api/user/hottags/" + 0 + "?token=" + getTOKEN()!!)
                .responseObject(IndustryType.Deserializer()) { request, response, result ->
                    val (reply, error) = result
                    if (error == null && reply != null) {
                        val items = reply.data
                        if (items != null && items.isNotEmpty()) {
                            val datas = ArrayList<String?>()
                            for (item in items) {
                                datas.add(item.tagname)

                            }
                            val dataAdapter = ArrayAdapter<String?>(
                                this@ProjectionInfosEditActivity,
                                android.R.layout.simple_spinner_item,
                                datas
                            )
                            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                            runOnUiThread {
                                this@ProjectionInfosEditActivity.typeSpinner.adapter = dataAdapter
                            }
                        }
                }
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is checked, so any activity started from here that returns
        // RESULT_CLOSE closes this screen as well. Any other result leaves it open, and onResume
        // reloads the lists.
        if (resultCode == RESULT_CLOSE) {
            finish()
        }
    }

}
