/*
 * Shows a static info screen whose single button finishes it with RESULT_OK, returning control to
 * the activity that started it.
 */
package com.valnelin.android.mymqtt

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class InfoActivity : AppCompatActivity() {

    private lateinit var butVernutsya1: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        butVernutsya1 = findViewById(R.id.butVernutsya1)

        butVernutsya1.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
    }
}
