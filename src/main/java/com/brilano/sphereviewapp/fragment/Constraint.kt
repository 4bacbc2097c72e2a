/*
 * Holds app-wide configuration values in one object, readable everywhere but settable only from
 * inside it. serverUrl takes the JVM system property sphereview.serverUrl when it is set, and the
 * built-in address otherwise.
 */
package com.brilano.sphereviewapp.fragment

object Constraint {
 var WX_ID = "YOUR_WX_APP_ID"
    get
 private set


      var serverUrl = System.getProperty("sphereview.serverUrl", "https://editor.vrpano.example")
      get
      private set

      var panoUrl = "https://view.vrpano.example/#/panoview/"
      get
      private set



    var urlBlock = "view.vrpano.example/#/panoview/"
           get
           private set


    var findUrl = "https://editor.vrpano.example/webapp"
        get
        private set

    var defaultShareTitle = "精彩全景，魅力全岛"
        get
        private set

    var defaultShareDescribe = "我发现了一条精彩全景，快来看看吧！"
    get
    private set

    var aboutUSURL = "https://editor.vrpano.example/agreement/aboutus"
    get
    private set


}
