/*
 * Builds a unit-sphere triangle mesh once in the constructor, then draws it from the sphere's
 * centre with a GLES 2.0 shader program. GLSurfaceView calls the three Renderer methods on its GL
 * thread. onSurfaceCreated builds the program and texture and uploads the current bitmap,
 * onSurfaceChanged sets the projection, and every frame rebuilds the view matrix from xAngle and
 * yAngle. loadImageTexture may be called from another thread: it only stores the bitmap and raises
 * imageChanged, and the next onDrawFrame uploads it, so every GL call stays on the GL thread.
 */
package com.brilano.sphereviewapp.SphereView.glutils

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Draws an equirectangular bitmap on the inside of a unit sphere, seen from its centre.
 * xAngle tilts the view (degrees about x), yAngle turns it (degrees about y).
 */
class Ball(context: Context, image: Bitmap) : GLSurfaceView.Renderer {

    /**
     * Both angles are in degrees and are read at every frame, so a change made from outside shows
     * at the next draw.
     */
    var xAngle = 0f
    var yAngle = 0f

    // Set on the UI thread, uploaded on the GL thread at the next frame.
    @Volatile private var image: Bitmap = image
    /**
     * loadImageTexture writes image before this flag, and both are volatile, so a frame that sees
     * true also sees the new bitmap.
     */
    @Volatile private var imageChanged = false

    private var program = 0
    private var textureId = 0
    private val vertices: FloatBuffer
    private val texCoords: FloatBuffer
    /**
     * Each quad takes six vertices for its two triangles, so 32 * 64 * 6 = 12288 vertices.
     */
    private val vertexCount = STACKS * SLICES * 6
    private val projection = FloatArray(16)
    private val view = FloatArray(16)
    private val mvp = FloatArray(16)

    init {
        val pos = FloatArray(vertexCount * 3)
        val uv = FloatArray(vertexCount * 2)
        var k = 0
        for (stack in 0 until STACKS) {
            for (slice in 0 until SLICES) {
                // Two triangles per quad: (s,l) (s+1,l) (s,l+1) and (s,l+1) (s+1,l) (s+1,l+1).
                for ((ds, dl) in QUAD) {
                    // s runs up to STACKS and l up to SLICES. The last column therefore repeats
                    // the positions of l = 0 (phi = 2π) but with u = 1, which gives the seam its
                    // own texture coordinates.
                    val s = stack + ds
                    val l = slice + dl
                    // theta is 0 at the top pole (y = 1) and π at the bottom; stack 16 gives π/2,
                    // the equator, where y = 0.
                    val theta = Math.PI * s / STACKS
                    val phi = 2 * Math.PI * l / SLICES
                    pos[k * 3] = (Math.sin(theta) * Math.cos(phi)).toFloat()
                    pos[k * 3 + 1] = Math.cos(theta).toFloat()
                    pos[k * 3 + 2] = (Math.sin(theta) * Math.sin(phi)).toFloat()
                    // u follows longitude and v latitude, so stack 16, slice 32 samples the bitmap
                    // centre (0.5, 0.5), and v = 0, the bitmap's first row, lies at the top pole.
                    uv[k * 2] = l.toFloat() / SLICES
                    uv[k * 2 + 1] = s.toFloat() / STACKS
                    k++
                }
            }
        }
        vertices = floatBuffer(pos)
        texCoords = floatBuffer(uv)
    }

    fun loadImageTexture(b: Bitmap?) {
        if (b != null) {
            image = b
            imageChanged = true
        }
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        textureId = ids[0]
        // A new surface has a new GL context, so the last bitmap is uploaded again.
        imageChanged = false
        upload(image)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        // The vertical field of view is 75 degrees, and near and far planes of 0.1 and 10 enclose
        // the unit sphere seen from the origin.
        Matrix.perspectiveM(projection, 0, 75f, width.toFloat() / height, 0.1f, 10f)
    }

    override fun onDrawFrame(gl: GL10?) {
        // The flag is cleared before uploading, so a bitmap set during the upload raises it again
        // and is uploaded on the next frame.
        if (imageChanged) {
            imageChanged = false
            upload(image)
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // rotateM multiplies on the right, so view = Rx * Ry: a vertex is turned by yAngle about y
        // first, then tilted by xAngle about the screen's x axis. No translation is added, so the
        // camera stays at the sphere's centre.
        Matrix.setIdentityM(view, 0)
        Matrix.rotateM(view, 0, xAngle, 1f, 0f, 0f)
        Matrix.rotateM(view, 0, yAngle, 0f, 1f, 0f)
        Matrix.multiplyMM(mvp, 0, projection, 0, view, 0)

        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVP"), 1, false, mvp, 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex"), 0)
        val aPos = GLES20.glGetAttribLocation(program, "aPos")
        val aUV = GLES20.glGetAttribLocation(program, "aUV")
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 0, vertices)
        GLES20.glEnableVertexAttribArray(aUV)
        GLES20.glVertexAttribPointer(aUV, 2, GLES20.GL_FLOAT, false, 0, texCoords)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aUV)
    }

    private fun upload(b: Bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        // Clamping (no mipmaps) lets textures of any size, not only powers of two, be drawn.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0)
    }

    private fun shader(type: Int, source: String): Int {
        val id = GLES20.glCreateShader(type)
        GLES20.glShaderSource(id, source)
        GLES20.glCompileShader(id)
        return id
    }

    private fun floatBuffer(a: FloatArray): FloatBuffer {
        // Uses four bytes per float in native order, as GL reads client arrays. The position is
        // reset to 0 so drawing starts at the first vertex.
        val buffer = ByteBuffer.allocateDirect(a.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.put(a).position(0)
        return buffer
    }

    companion object {
        private const val STACKS = 32
        private const val SLICES = 64
        private val QUAD = listOf(0 to 0, 1 to 0, 0 to 1, 0 to 1, 1 to 0, 1 to 1)
        private const val VERTEX_SHADER = """
            uniform mat4 uMVP;
            attribute vec4 aPos;
            attribute vec2 aUV;
            varying vec2 vUV;
            void main() {
                gl_Position = uMVP * aPos;
                vUV = aUV;
            }
        """
        private const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D uTex;
            varying vec2 vUV;
            void main() {
                gl_FragColor = texture2D(uTex, vUV);
            }
        """
    }
}
