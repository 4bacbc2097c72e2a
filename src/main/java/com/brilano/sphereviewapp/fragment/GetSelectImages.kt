/*
 * Receives a list of selected image paths; by default it prints each path.
 */
package com.brilano.sphereviewapp.fragment

interface  GetSelectImages {

    fun  getSelectImages(paths: ArrayList<String>) {
        for (path in paths){
            println(path)
        }
    }
}
