/*
 * Edits and persists the settings of one device in the "DataESP" preferences, where every key is a
 * field name with the device id from the "newDevice" extra appended. onCreate fills the form from
 * stored values and wires the buttons. Saving writes the form with saveAllet, then post2 sends the
 * stored values to the device's own HTTP address on a background thread and records whether it
 * answered "ok". Delete, update and reload only write preference values and, for save and delete,
 * return a tagged result to the caller. getDataESP and saveDataESP are the only paths to the
 * preferences, so every read and write is scoped to nDevice.
 */
package com.valnelin.android.mymqtt

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group

import java.io.IOException

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class SettingActivity : AppCompatActivity() {
    private lateinit var btUpdate: Button
    private lateinit var btReload: Button
    lateinit var spVrHour: TextView
    lateinit var  spVrMinute: TextView
    private lateinit var pbProgBar1: ProgressBar
    private lateinit var tvVersiyaProsh: TextView
    private lateinit var tvProgressBar1: TextView
    private lateinit var etNameDevice1: EditText
    private lateinit var etKanal1: EditText
    private lateinit var etTempzad1: EditText
    private lateinit var etVlagn1: EditText
    private lateinit var etGistereziszad1: EditText
    private lateinit var etTokprivodazad1: EditText
    private lateinit var etPeriodizmerdatzad1: EditText
    private lateinit var etVremotkr1: EditText
    private lateinit var etip1: EditText

    private lateinit var butSohrIvernutsya1: Button
    private lateinit var btDeleteustr: Button
    private lateinit var btIp: Button
    /**
     * Holds settings for all devices in one file; keys are separated per device only by the
     * nDevice suffix.
     */
    private lateinit var pref: SharedPreferences
    private lateinit var tvTest: TextView
    /**
     * One client is reused for every post2 call from this screen.
     */
    private val client = OkHttpClient()
    private lateinit var request: Request
    private val hdlr = Handler()
    private lateinit var btSchedule1: Button
    private var i = 0
    lateinit var spTZ: Spinner
    /**
     * Suffix for every preference key and the second extra in each result; if the activity starts
     * without extras, the null from the safe call is turned into the text "null" by toString.
     */
    var nDevice: String = ""





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        pbProgBar1 = findViewById(R.id.pbProgBar1)
        tvProgressBar1 = findViewById(R.id.tvProgressBar1)
        val arguments = intent.extras
        nDevice = arguments?.get("newDevice").toString()

        etNameDevice1 = findViewById(R.id.etNameDevice1)
        etKanal1 = findViewById(R.id.etKanal1)
        etTempzad1 = findViewById(R.id.etTempzad1)
        etVlagn1 = findViewById(R.id.etVlagn1)
        etGistereziszad1 = findViewById(R.id.etGistereziszad1)
        etTokprivodazad1 = findViewById(R.id.etTokprivodazad1)
        etPeriodizmerdatzad1 = findViewById(R.id.etPeriodizmerdatzad1)
        etVremotkr1 = findViewById(R.id.etVremotkr1)
        etip1 = findViewById(R.id.etip1)

        butSohrIvernutsya1 = findViewById(R.id.butSohrIvernutsya1)
        btDeleteustr = findViewById(R.id.btDeleteustr)
        btReload = findViewById(R.id.btReload)
        btIp = findViewById(R.id.btIp)
        btUpdate = findViewById(R.id.btUpdate)
        tvTest = findViewById(R.id.tvTest)
        tvVersiyaProsh = findViewById(R.id.tvVersiyaProsh)
        btSchedule1 = findViewById(R.id.btSchedule1)
        val group1: Group = findViewById(R.id.group1)
        spTZ = findViewById(R.id.spTZ)
        ArrayAdapter.createFromResource(this,R.array.spisokTZ, android.R.layout.simple_spinner_item).also {adapter ->
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spTZ.adapter = adapter
        }
        spTZ.setSelection(9)
        spVrHour = findViewById(R.id.spVrHour)
        spVrMinute = findViewById(R.id.spVrMinute)
        pref = getSharedPreferences("DataESP", MODE_PRIVATE)
        tvTest.text = nDevice
        // Each field is overwritten only when a value is stored, so an unsaved field keeps the
        // layout's own text.
        if (getDataESP("etNameDevice") != ""){etNameDevice1.text = Editable.Factory.getInstance().newEditable(getDataESP("etNameDevice"))}
        if (getDataESP("etKanal") != ""){etKanal1.text = Editable.Factory.getInstance().newEditable(getDataESP("etKanal"))}
        if (getDataESP("etTempzad") != ""){etTempzad1.text = Editable.Factory.getInstance().newEditable(getDataESP("etTempzad"))}
        if (getDataESP("etVlagn") != ""){etVlagn1.text = Editable.Factory.getInstance().newEditable(getDataESP("etVlagn"))}
        if (getDataESP("etGistereziszad") != ""){etGistereziszad1.text = Editable.Factory.getInstance().newEditable(getDataESP("etGistereziszad"))}
        if (getDataESP("etVremotkr") != ""){etVremotkr1.text = Editable.Factory.getInstance().newEditable(getDataESP("etVremotkr"))}
        if (getDataESP("etTokprivodazad") != ""){etTokprivodazad1.text = Editable.Factory.getInstance().newEditable(getDataESP("etTokprivodazad"))}
        if (getDataESP("etPeriodizmerdatzad") != ""){etPeriodizmerdatzad1.text = Editable.Factory.getInstance().newEditable(getDataESP("etPeriodizmerdatzad"))}

        // Without a stored device address, group1 is hidden, since the address buttons and post2
        // need it.
        if (getDataESP("etip") != ""){etip1.text = Editable.Factory.getInstance().newEditable(getDataESP("etip"))}
        else {
            group1.visibility = View.GONE
        }
        if (getDataESP("etTimeZone").length > 0){spTZ.setSelection(getDataESP("etTimeZone").toInt())}
        if (getDataESP("etVrHour").length > 0){spVrHour.text = getDataESP("etVrHour")}
        if (getDataESP("etVrMinute").length > 0){spVrMinute.text = getDataESP("etVrMinute")}
        if(getDataESP("etVersiyaProsh").length >0){ tvVersiyaProsh.text = getDataESP("etVersiyaProsh")}

        // saveAllet must run before post2: apply() updates the in-memory preferences at once, so
        // the thread started in post2 reads the values just written. finish() does not wait for
        // that thread.
        butSohrIvernutsya1.setOnClickListener {
            saveAllet()
            post2("param")
            val data = Intent()
            // The caller tells the actions apart by this tag and the device by the nDevice extra.
            data.putExtra("otvetOtSettingActivity1", "butSohr")
            data.putExtra("otvetOtSettingActivity2", nDevice)
            setResult(RESULT_OK, data)
            finish()
        }
        btIp.setOnClickListener {
            val uri = Uri.parse("http://${etip1.text}")
            intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
        // запрос на обновление
        btUpdate.setOnClickListener {
            // Only stores a flag for this device; nothing is sent from here.
            saveDataESP("etFlagUpdate", "1")
            tvVersiyaProsh.text = "ok"
            Toast.makeText(this, R.string.str22SettingActivity,Toast.LENGTH_LONG).show()

        }
        btSchedule1.setOnClickListener {
            val uri = Uri.parse("http://${etip1.text}/kat1schedule")
            intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
        // Nothing is cleared unless the user confirms in this dialog, which shows the device name.
        btDeleteustr.setOnClickListener {
                AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.str21SettingActivity)
                    .setMessage(etNameDevice1.text.toString())
                    .setPositiveButton("Да") { dialog, whichButton ->
                    saveDataESP("etNameDevice", "")
                    saveDataESP("etKanal", "")
                    saveDataESP("etTempzad", "")
                    saveDataESP("etVlagn", "")
                    saveDataESP("etGistereziszad", "")
                    saveDataESP("etVremotkr", "")
                    saveDataESP("etTokprivodazad", "")
                    saveDataESP("etPeriodizmerdatzad", "")
                    saveDataESP("etLoginWifizad", "")
                    saveDataESP("etParWifizad", "")
                    saveDataESP("flMqttPub1time", "")
                    saveDataESP("etTimeZone", "")
                    saveDataESP("etVrHour", "")
                    saveDataESP("etVrMinute", "")
                    saveDataESP("etVersiyaProsh", "")
                    // The keys above are set to "" rather than removed, which getDataESP reads the
                    // same as a missing key.
                    val data = Intent()
                    data.putExtra("otvetOtSettingActivity1", "btDeleteustr")
                    data.putExtra("otvetOtSettingActivity2", nDevice)
                    setResult(RESULT_OK, data)
                    finish()
                }
                .setNegativeButton("Нет", null)
                .show()


        }
        btReload.setOnClickListener {
            // Like the update flag, this only marks the device in preferences.
            saveDataESP("etReload", "1")
            Toast.makeText(this, R.string.str24SettingActivity,Toast.LENGTH_LONG).show()


        }

    }
    /**
     * Copies the form into preferences, but an empty field leaves the stored value as it was, so a
     * value can't be cleared by emptying its field. The name is the one exception: when empty it
     * falls back to nDevice.
     */
    private fun saveAllet() {

        if (etNameDevice1.text.toString() == "") {
            saveDataESP("etNameDevice", nDevice) }
        else {saveDataESP("etNameDevice", etNameDevice1.text.toString())
        }
        if (etKanal1.text.toString() != ""){saveDataESP("etKanal",etKanal1.text.toString())}
        if (etTempzad1.text.toString() != ""){saveDataESP("etTempzad",etTempzad1.text.toString())}
        if (etVlagn1.text.toString() != ""){saveDataESP("etVlagn",etVlagn1.text.toString())}
        if (etGistereziszad1.text.toString() != ""){saveDataESP("etGistereziszad",etGistereziszad1.text.toString())}
        if (etVremotkr1.text.toString() != ""){saveDataESP("etVremotkr",etVremotkr1.text.toString())}
        if (etTokprivodazad1.text.toString() != ""){saveDataESP("etTokprivodazad",etTokprivodazad1.text.toString())}
        if (etPeriodizmerdatzad1.text.toString() != ""){saveDataESP("etPeriodizmerdatzad",etPeriodizmerdatzad1.text.toString())}
        if (etip1.text.toString() != "") {saveDataESP("etip", etip1.text.toString()) }

        // Stored as the spinner item's text, not its position.
        saveDataESP("etTimeZone" , spTZ.selectedItem.toString())
        // Set on every save, unlike the fields above, which are written only when filled in.
        saveDataESP("flMqttPub1time", "1")
    }
    /**
     * Builds the key by appending nDevice, so for "etKanal" and device "a1" the key is
     * "etKanala1". A missing key yields "", which is the empty test used throughout this class.
     */
    private fun getDataESP(kluch: String):String {
        return pref.getString(kluch + nDevice, "").toString()
    }
    /**
     * apply() writes the value to memory at once and to disk later; the two calls are made as a
     * pair for each value.
     */
    private fun saveDataESP(kluch: String , znachenie: String) {
        val editor: SharedPreferences.Editor = pref.edit()
        editor.putString(kluch + nDevice, znachenie)
        editor.apply()
    }

    /**
     * The blocking execute call runs on a new Thread because Android rejects network calls on the
     * main thread. Results reach the UI through runOnUiThread.
     */
    private fun post2(post: String) {
        Thread {

            // param1 to param7 come from stored preferences, not the fields, so an emptied field
            // still sends its old value. param8 is the spinner text, the same value saveAllet
            // stored.
            val formBody: RequestBody = FormBody.Builder()
                .add("param1", getDataESP("etKanal"))
                .add("param2", getDataESP("etTempzad"))
                .add("param3", getDataESP("etVlagn"))
                .add("param4", getDataESP("etGistereziszad"))
                .add("param5", getDataESP("etVremotkr"))
                .add("param6", getDataESP("etTokprivodazad"))
                .add("param7", getDataESP("etPeriodizmerdatzad"))
                .add("param8", spTZ.selectedItem.toString())
                .build()

            // An address that does not make a URL, or an IOException, leaves vseti as it was and
            // tells the user. A response that is not successful also saves nothing.
            try {
                request = Request.Builder()
                    .url("http://${etip1.text}/" + post)
                    .post(formBody)
                    .build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val results = response.body?.string()
                    // The body is split on "|" and the second field is compared with "ok". For
                    // example, "x|ok" stores "1" under vseti, and "x|err" or "ok" stores "". The
                    // write is posted to the UI thread.
                    runOnUiThread { saveDataESP("vseti", if(results.toString().split("|").getOrNull(1) == "ok")  {"1"}else {""})
                                  }
                }
                // Runs on both the successful and the failed response path, but not when execute
                // throws.
                response.close()
            } catch (e: IOException) {
                runOnUiThread { Toast.makeText(this, R.string.no_answer, Toast.LENGTH_LONG).show() }
            } catch (e: IllegalArgumentException) {
                runOnUiThread { Toast.makeText(this, R.string.no_answer, Toast.LENGTH_LONG).show() }
            }
        }.start()
    }

}
