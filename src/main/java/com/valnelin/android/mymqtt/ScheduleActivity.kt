package com.valnelin.android.mymqtt

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class ScheduleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)

        // MainActivity names the device by its slot and its idesp.
        val nomDevice = intent.getStringExtra("nomDevice")
        val pref = getSharedPreferences("DataESP", MODE_PRIVATE)

        val tvNameDevice = findViewById<TextView>(R.id.tvNameDevice)
        tvNameDevice.text = "${pref.getString("etNameDevice$nomDevice", "")} (${intent.getStringExtra("idesp")})"

        // The device's own schedule page, the one SettingActivity's btSchedule1 opens.
        val wvSchedule = findViewById<WebView>(R.id.wvSchedule)
        wvSchedule.webViewClient = WebViewClient()
        wvSchedule.loadUrl("http://${pref.getString("etip$nomDevice", "")}/kat1schedule")

        // MainActivity reads a RESULT_OK as SettingActivity's answer, so this screen returns none.
        val butVernutsya = findViewById<Button>(R.id.butVernutsya)
        butVernutsya.setOnClickListener {
            finish()
        }
    }
}
