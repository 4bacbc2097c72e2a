/*
 * Runs a test screen that gets runtime permissions and then polls the AMap location SDK for a
 * position. onCreate calls initPermission. If every listed permission is already granted, that
 * goes straight to initGaodeLocation; otherwise it asks for them, and onRequestPermissionsResult
 * starts location once fine location is granted. initGaodeLocation configures the client,
 * registers a listener that prints and toasts each result, and starts a timer that triggers
 * location again and again. onDestroy tears down the timer first and then the client.
 */
package com.brilano.sphereviewapp.Activity._new

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.brilano.sphereviewapp.R
import java.util.Timer
import java.util.TimerTask

class TestGPSLoactionActivity: AppCompatActivity() {
    //声明mlocationClient 对象
    var mLocationClient: AMapLocationClient? = null
    //声明mLocationOption对象
    var mLocationOption: AMapLocationClientOption? = null
    //检查时间
    var checkTimer: Timer?  = null
    companion object {
        /**
         * Both permission requests in this class use this code, so onRequestPermissionsResult
         * recognises their results; any other code falls through to the empty branch.
         */
        const private val REQUEST_CODE = 101
    }

    /**
     * 获取文件权限 , 以及定位权限
     */
    val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
        Manifest.permission.FOREGROUND_SERVICE
    )
    //需要申请的权限列表
    val mPermissionList = arrayListOf<String>()

    /**
     * 获取权限
     */
    fun initPermission() {
        //清空申请列表
        mPermissionList.clear()
        //逐个判断你要使用的权限是否已经通过
        for (index in permissions.indices) {
            // A permission counts as missing unless checkSelfPermission returns exactly
            // PERMISSION_GRANTED. The list is cleared first, so calling this again does not pile
            // up duplicate entries.
            if (ContextCompat.checkSelfPermission(this, permissions[index]) !=
                PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[index])
            }
        }
        // Even one missing permission sends a request and leaves the location start to the
        // permission callback; when none is missing, location starts at once.
        if (mPermissionList.isNotEmpty()) {//说明权限没有全部通过，需要申请
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE)
        } else {
            //说明权限已经通过
            initGaodeLocation()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.test_gps_loaction_activity)
        initPermission()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        when (requestCode) {
            REQUEST_CODE -> {
                // Location starts once location is granted, whatever became of the other permissions.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                    println(" 权限已经通过>>>>>")
                    initGaodeLocation()
                } else {
                    println(" 权限被拒绝>>>>>")
                }
                return
            }
            else -> {
            }
        }
    }

    //在通常地方法中同样只将用户收到权限提示时，
    // 解释为什么app需要该权限，以防降低用户体验
    fun showInContextUI() {
        // Declining only closes the dialog. Accepting requests fine location alone under
        // REQUEST_CODE, so the answer is handled in onRequestPermissionsResult like the first
        // request.
        AlertDialog.Builder(this).setTitle("需要使用地理位置")
            .setMessage("使用您的位置计算周边距离")
            .setNegativeButton("不，谢谢") { _, _ ->
            }.setPositiveButton("好") { _, _ ->
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE)
            }.show()
    }

    private fun initGaodeLocation() {
        //定位初始化
        AMapLocationClient.setApiKey("YOUR_AMAP_API_KEY")
        // The application context is used so the client does not hold on to this activity. Client
        // and option are kept in fields so the timer task and onDestroy can reach them.
        mLocationClient = AMapLocationClient(applicationContext)
        //初始化AMapLocationClientOption对象
        mLocationOption = AMapLocationClientOption()
        // 设置定位场景
        mLocationOption?.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
        // Battery-saving mode, and with address lookup turned off each result carries coordinates
        // but no address.
        mLocationOption?.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
        mLocationOption?.isNeedAddress = false
        //给定位客户端对象设置定位参数
        mLocationClient?.setLocationOption(mLocationOption)
        mLocationClient?.stopLocation()
        //设置定位回调
        mLocationClient?.setLocationListener(object : AMapLocationListener {
            override fun onLocationChanged(amapLocation: AMapLocation?) {
                amapLocation?.let {
                    // An error code of 0 is treated as a successful fix; any other value goes to
                    // the error branch with the SDK's code and message.
                    if(it.errorCode == 0) {
                        println("""
                            Location Ok:
                             ${it.latitude}
                            ${it.longitude}
                        """)
                        // runOnUiThread makes sure the Toast is shown on the main thread,
                        // whichever thread delivered the callback.
                        runOnUiThread {
                            Toast.makeText(this@TestGPSLoactionActivity, """
                            Location Ok:
                             ${it.latitude}
                            ${it.longitude}
                        """, Toast.LENGTH_LONG).show()
                        }

                    } else {
                        //定位失败
// 定位错误时，通过aMapLocation.getErrorCode()方法可以获取错误码，通过aMapLocation.getErrorInfo()方法可以获取错误信息
                        println("""AmapError","location Error, ErrCode:
                                ${it.errorCode}
                                ${it.errorInfo}""")
                        runOnUiThread {
                            Toast.makeText(this@TestGPSLoactionActivity, """AmapError","location Error, ErrCode:
                                ${it.errorCode}
                                ${it.errorInfo}""", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
        // 每2秒重新发起一次定位
        checkTimer = Timer().apply { schedule(object : TimerTask() {
            override fun run() {
                // The task is scheduled with a 0 ms delay and a 2000 ms period, so a request is
                // made at once and then every 2 seconds on the timer's own background thread until
                // the timer is cancelled.
                mLocationClient?.startLocation()
            }
        }, 0L, 2000L) }

    }
    override fun onDestroy() {
        // The timer is cancelled before the client is stopped and destroyed, so no scheduled task
        // can call startLocation on a destroyed client.
        checkTimer?.cancel()
        //销毁定位客户端，同时销毁本地定位服务
        mLocationClient?.stopLocation()
        mLocationClient?.onDestroy()
        super.onDestroy()
    }
}
