/*
 * Shows a panorama as a Ball rendered on a GLES 2 surface inflated into this layout, and steers it
 * with the gyroscope. setGLPanorama must come first, because it creates the Ball and sets it as
 * the renderer; loadImageTexture does nothing before that. onSensorChanged sums angular rates into
 * angles and posts them in degrees. The handler then adds only the change since the last message
 * to the Ball's angles.
 */
package com.brilano.sphereviewapp.SphereView

import android.content.Context
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.RelativeLayout

import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.SphereView.glutils.Ball

class GLPanorama(context: Context):RelativeLayout(context), SensorEventListener {

    private lateinit var mGlSurfaceView: GLSurfaceView
    private var mBall:Ball? = null
    /**
     * Time of the previous gyroscope event in nanoseconds; 0 means none has arrived yet.
     */
    private var timestamp = 0L
    /**
     * Running total rotation about the device's x, y and z axes, in radians.
     */
    private val angle = FloatArray(3)
    private var mSensorManager: SensorManager? = null
    private var  mGyroscopeSensor: Sensor? = null
    /**
     * Degrees applied last, so each message adds only the change since the previous one.
     */
    private var mPreviousX = 0f
    private var mPreviousY = 0f
    private var predegrees = 0f
    init {
        LayoutInflater.from(context).inflate(R.layout.panoramalayout,this)
        mGlSurfaceView = findViewById<GLSurfaceView>(R.id.mIViews)
        // The GLES version has to be set before setGLPanorama calls setRenderer.
        mGlSurfaceView.setEGLContextClientVersion(2)
    }

    public fun  loadImageTexture(image:Bitmap?){
        mBall?.loadImageTexture(image)
    }

    private fun rotate() {
        val ra = RotateAnimation(predegrees, -mBall!!.yAngle, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f)
        ra.duration = 200
        predegrees = -mBall!!.yAngle
    }
    fun setGLPanorama(image:Bitmap){
        mBall = Ball(context,image)
        mGlSurfaceView.setRenderer(mBall)
    }



    override fun onSensorChanged(event: SensorEvent?) {
       event?.apply {
           val sensor = event.sensor;
           if (sensor == null || sensor.type != Sensor.TYPE_GYROSCOPE){return;}
           println("onSensorChanged->");
           if (this@GLPanorama.timestamp != 0L){
               // Nanoseconds become seconds: events 20,000,000 ns apart give dt 0.02, so a rate of
               // 1.5 rad/s about y adds 0.03 rad, about 1.72 degrees.
               val dt = (this.timestamp - this@GLPanorama.timestamp) * 1e-9f
               angle[0] += this.values[0] * dt
               angle[1] += this.values[1] * dt
               angle[2] += this.values[2] * dt


               val anglex = Math.toDegrees(angle[0].toDouble()).toFloat()
               val angley = Math.toDegrees(angle[1].toDouble()).toFloat()
               val anglez = Math.toDegrees(angle[2].toDouble()).toFloat()
               val sensordt = Sensordt()
               // The axes swap here: rotation about the device's y axis becomes sensorX, which the
               // handler turns into the Ball's yAngle.
               sensordt.sensorX = angley
               sensordt.sensorY = anglex
               sensordt.sensorZ = anglez
               val msg = Message()
               msg.what = 101
               msg.obj = sensordt
               mhandler.sendMessage(msg)

           }
           this@GLPanorama.timestamp = this.timestamp

       }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    private val mhandler =
        Handler(Handler.Callback { msg ->
            when (msg.what) {
                101 -> {
                    val dt = msg.obj as Sensordt
                    val currY = dt.sensorY
                    val currX = dt.sensorX
                    val dy = currY - mPreviousY
                    val dx = currX - mPreviousX

                    // Continuing the example, dx 1.72 turns yAngle by 3.44 degrees; vertical moves
                    // count a quarter as much as horizontal ones.
                    mBall!!.yAngle += dx * 2.0f
                    mBall!!.xAngle += dy * 0.5f
                    // The vertical angle stays within -50 to 50 degrees.
                    if (mBall!!.xAngle < -50) {
                        mBall!!.xAngle = -50.0f
                    } else if (mBall!!.xAngle > 50) {
                        mBall!!.xAngle = 50.0f
                    }

                    mPreviousY = currY
                    mPreviousX = currX
                    rotate()

                }
            }


            false
        })

    inner class Sensordt{
        var sensorX = 0f
        var sensorY = 0f
        var sensorZ = 0f
    }

}
