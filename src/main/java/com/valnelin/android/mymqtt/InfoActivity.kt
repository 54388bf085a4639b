package com.valnelin.android.mymqtt

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class InfoActivity : AppCompatActivity() {

    private lateinit var butVernutsya1: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        val butVernutsya1 = findViewById<View>(R.id.butVernutsya1) as Button

        butVernutsya1.setOnClickListener {
            setResult(RESULT_OK);
            finish()
        }
    }
}
