/*
 * Lets the user name a device and enter Wi-Fi credentials, saves them with a parameter preset
 * chosen by radio button, posts everything to the device over HTTP, and returns a result to the
 * caller. All values live in the "DataESP" preferences under keys suffixed with the device id. A
 * click stores the preset and fields first and then starts the POST, so the POST thread reads the
 * new values. A worker thread animates a progress bar while the response arrives, then finishes
 * with OK or CANCELED depending on the stored "vseti" flag.
 */
package com.valnelin.android.mymqtt

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class AddActivity : AppCompatActivity() {

    /**
     * Device id from the "newDevice" extra; it is appended to every preference key, so each device
     * keeps its own set of values.
     */
    var nDevice = ""
    private lateinit var etNameDevice1: EditText
    private lateinit var etLoginWifizad1: EditText
    private lateinit var etParWifizad1: EditText
    private lateinit var butAddUstr1: Button

    private lateinit var tvTest: TextView
    private lateinit var textView3: TextView
    private lateinit var textView4: TextView

    private lateinit var radioGroup: RadioGroup
    private lateinit var radioButton1: RadioButton
    private lateinit var radioButton2: RadioButton
    private lateinit var radioButton3: RadioButton
    private lateinit var radioButton4: RadioButton
    private lateinit var radioButton5: RadioButton
    private lateinit var radioButton6: RadioButton

    private lateinit var request: Request
    private val client = OkHttpClient()
    private var pbProgBar1: ProgressBar? = null
    /**
     * Milliseconds the progress thread sleeps per step. It stays at 200 until a successful
     * response sets it to 190, after which every step lowers it by 2. It is volatile because the
     * UI thread writes it and the worker thread reads it.
     */
    @Volatile var countSleep = 200
    private var tvProgressBar1: TextView? = null
    /**
     * Created on the main thread with the activity, so posted runnables run on the UI thread.
     */
    private val hdlr = Handler()
    private lateinit var pref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add)

        pbProgBar1 = findViewById(R.id.pbProgBar1)
        tvProgressBar1 = findViewById(R.id.tvProgressBar1)

        val arguments = intent.extras
        nDevice = arguments?.get("newDevice").toString()

        etNameDevice1 = findViewById(R.id.etNameDevice1)
        etLoginWifizad1 = findViewById(R.id.etLoginWifizad1)
        etParWifizad1 = findViewById(R.id.etParWifizad1)
        butAddUstr1 = findViewById(R.id.butAddUstr1)
        tvTest = findViewById(R.id.tvTest)
        textView3 = findViewById(R.id.textView3)
        textView4 = findViewById(R.id.textView4)

        radioGroup = findViewById(R.id.radiogroup1)
        radioButton1 = findViewById(R.id.radioButton1)
        radioButton2 = findViewById(R.id.radioButton2)
        radioButton3 = findViewById(R.id.radioButton3)
        radioButton4 = findViewById(R.id.radioButton4)
        radioButton5 = findViewById(R.id.radioButton5)
        radioButton6 = findViewById(R.id.radioButton6)


        pref = getSharedPreferences("DataESP", MODE_PRIVATE)

        // Suggests a name only when none is stored for this device: the checked button's text, a
        // space and the device id.
        if (getDataESP("etNameDevice") == "") {
            // Присваиваем переключателю id - выбраную радиокнопку
            val checkedId: Int = radioGroup.checkedRadioButtonId
            if (checkedId != View.NO_ID) {
                val radioButton: RadioButton = findViewById(checkedId)
                if(etNameDevice1.text.toString() == "") {
                    etNameDevice1.setText(radioButton.text.toString()+" "+nDevice)
                }
            }
        }
        if (getDataESP("etLoginWifizad") != "") {
            etLoginWifizad1.setText(getDataESP("etLoginWifizad"))
        }
        if (getDataESP("etParWifizad") != "") {
            etParWifizad1.setText(getDataESP("etParWifizad"))
        }

        tvTest.text = nDevice

        // Any change of selection overwrites whatever name was typed.
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            val radioButton: RadioButton = findViewById(checkedId)

            etNameDevice1.setText(radioButton.text.toString()+" "+nDevice)
        }

        butAddUstr1.setOnClickListener {
            // Присваиваем переключателю id - выбраную радиокнопку
            val checkedId: Int = radioGroup.checkedRadioButtonId
            if (checkedId != View.NO_ID) {
                val radioButton: RadioButton = findViewById(checkedId)
                // Compares the view found by id with each field; an id matching none of them saves
                // no preset.
                when (radioButton) {
                    radioButton1 -> {
                        savepredustanovki(1)
                    }
                    radioButton2 -> {
                        savepredustanovki(2)
                    }
                    radioButton3 -> {
                        savepredustanovki(3)
                    }
                    radioButton4 -> {
                        savepredustanovki(4)
                    }
                    radioButton5 -> {
                        savepredustanovki(5)
                    }
                    radioButton6 -> {
                        savepredustanovki(6)
                    }
                }
                // An empty name falls back to the button text plus the device id and is written
                // back into the field.
                if(etNameDevice1.text.toString() == "") {
                    saveDataESP("etNameDevice",radioButton.text.toString()+" "+nDevice)
                    etNameDevice1.setText(radioButton.text.toString()+" "+nDevice)
                }else{
                    saveDataESP("etNameDevice",etNameDevice1.text.toString())
                }

            }
            // Presets and fields are saved before post() runs, because the POST body is read from
            // preferences.
            saveAllet()
            post("rele1")
            val data = Intent()
            //Отправляем данные обратно в МА
            data.putExtra("otvetOtAddActivity1","butAddUstr1")
            data.putExtra("otvetOtAddActivity2", nDevice)

            pbProgBar1?.visibility = View.VISIBLE
            // Counting continues from the bar's current progress, so a repeated click resumes
            // rather than restarting at 0.
            i = pbProgBar1!!.progress
            Thread {
                // Without a successful response this runs 100 steps of 200 ms, about 20 s. Once
                // countSleep is 190, the sleeps go 188, 186, and so on down to 0, so the bar
                // speeds up and ends early.
                while (i < 100) {
                    i++
                    if (countSleep < 191) {
                        countSleep -= 2
                    }
                    // Views may only be touched on the UI thread, so each update goes through the
                    // handler.
                    hdlr.post(Runnable {
                        pbProgBar1!!.progress = i
                        tvProgressBar1!!.text = "$i/${pbProgBar1!!.max}"
                    })
                    try {
                        Thread.sleep(countSleep.coerceAtLeast(0).toLong())
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
                // "vseti" is written by post() when the reply reports "ok". A value stored for
                // this device on an earlier run also counts.
                if (getDataESP("vseti") != "") {
                    setResult(RESULT_OK, data);
                    finish()
                } else {
                    setResult(RESULT_CANCELED)
                    finish()
                }

            }.start()

        }
    }

    /**
     * Progress counter shared between the click handler and the worker thread.
     */
    @Volatile private var i = 0

    /**
     * Writes a fixed parameter set for radio positions 1 to 6; any other number writes nothing.
     */
    private fun savepredustanovki(nomerrb: Int) {
        when (nomerrb) {
            1 -> {
            saveDataESP("etKanal","2") //Датчик
            saveDataESP("etTempzad","25") //Максимальная темпиратура
            saveDataESP("etVlagn","0") //Минимальная влажность
            saveDataESP("etGistereziszad","1") //Гистерезис
            saveDataESP("etVremotkr","1") //Время откачки
            saveDataESP("etTokprivodazad","80") //Ток привода
            saveDataESP("etPeriodizmerdatzad","1") //Период измерения температуры
            }
            2 -> {
                saveDataESP("etKanal","1") //Датчик
                saveDataESP("etTempzad","30") //Максимальная темпиратура
                saveDataESP("etVlagn","0") //Минимальная влажность
                saveDataESP("etGistereziszad","4") //Гистерезис
                saveDataESP("etVremotkr","8") //Время откачки
                saveDataESP("etTokprivodazad","600") //Ток привода
                saveDataESP("etPeriodizmerdatzad","1") //Период измерения температуры
            }
            3 -> {
                saveDataESP("etKanal","1") //Датчик
                saveDataESP("etTempzad","0") //Максимальная темпиратура
                saveDataESP("etVlagn","0") //Минимальная влажность
                saveDataESP("etGistereziszad","0") //Гистерезис
                saveDataESP("etVremotkr","5") //Время откачки
                saveDataESP("etTokprivodazad","200") //Ток привода
                saveDataESP("etPeriodizmerdatzad","1") //Период измерения температуры
            }
            4 -> {
                saveDataESP("etKanal","1") //Датчик
                saveDataESP("etTempzad","30") //Максимальная темпиратура
                saveDataESP("etVlagn","0") //Минимальная влажность
                saveDataESP("etGistereziszad","5") //Гистерезис
                saveDataESP("etVremotkr","30") //Время откачки
                saveDataESP("etTokprivodazad","300") //Ток привода
                saveDataESP("etPeriodizmerdatzad","1") //Период измерения температуры
            }
            5 -> {
                saveDataESP("etKanal","4") //Датчик
                saveDataESP("etTempzad","0") //Максимальная темпиратура
                saveDataESP("etVlagn","0") //Минимальная влажность
                saveDataESP("etGistereziszad","0") //Гистерезис
                saveDataESP("etVremotkr","10") //Время откачки
                saveDataESP("etTokprivodazad","200") //Ток привода
                saveDataESP("etPeriodizmerdatzad","1") //Период измерения температуры
            }
            6 -> {
                saveDataESP("etKanal","3") //Датчик
                saveDataESP("etTempzad","0") //Максимальная темпиратура
                saveDataESP("etVlagn","0") //Минимальная влажность
                saveDataESP("etGistereziszad","0") //Гистерезис
                saveDataESP("etVremotkr","10") //Время откачки
                saveDataESP("etTokprivodazad","100") //Ток привода
                saveDataESP("etPeriodizmerdatzad","1") //Период измерения температуры
            }
        }
    }

    /**
     * An empty name field stores just the device id. Empty login or password fields leave the
     * stored values unchanged, and "flMqttPub1time" is set to "1" on every call.
     */
    private fun saveAllet() {
        if(etNameDevice1.text.toString() == "") {
            saveDataESP("etNameDevice",nDevice)
        }else{
            saveDataESP("etNameDevice",etNameDevice1.text.toString())
        }
        if(etLoginWifizad1.text.toString()!="") {
            saveDataESP("etLoginWifizad",etLoginWifizad1.text.toString())
        }
        if(etParWifizad1.text.toString()!="") {
            saveDataESP("etParWifizad",etParWifizad1.text.toString())
        }
        saveDataESP("flMqttPub1time","1")

    }

    /**
     * A missing key yields an empty string, which the callers treat as "not set".
     */
    private fun getDataESP(kluch: String):String{
        return pref.getString(kluch + nDevice, "").toString()
    }
    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so an immediate
     * getDataESP sees the new value.
     */
    private fun saveDataESP(kluch:String,znachenie:String){
        val editor: SharedPreferences.Editor = pref.edit()
        editor.putString(kluch + nDevice, znachenie)
        editor.apply()
    }

    /**
     * The text fields are read on the calling thread before the network thread starts. The
     * argument becomes the URL path, and the form carries the credentials plus the stored preset
     * values.
     */
    private fun post(post: String) {
        val login = etLoginWifizad1.text.trim().toString()
        val parol = etParWifizad1.text.trim().toString()
        Thread(Runnable {

            val formBody: RequestBody = FormBody.Builder()
                .add("wifiLogin", login)
                .add("wifiPassword", parol)
                .add("etKanal", getDataESP("etKanal"))
                .add("etTempZad", getDataESP("etTempzad"))
                .add("etVlagn", getDataESP("etVlagn"))
                .add("etGistereziszad", getDataESP("etGistereziszad"))
                .add("etVremotkr", getDataESP("etVremotkr"))
                .add("etTokprivodazad", getDataESP("etTokprivodazad"))
                .add("etPeriodizmerdatzad", getDataESP("etPeriodizmerdatzad"))
                .build()
            val request = Request.Builder()
                .url("http://192.168.4.1/$post")
                .post(formBody)
                .build()

            this.request = request
            try {
                val response: Response = client.newCall(request).execute()
                // A non-success response is closed without any message.
                if (response.isSuccessful) {
                    val result = response.body?.string()
                    runOnUiThread(Runnable {
                        // The reply must have at least 7 pipe-separated fields, and field 0 is
                        // ignored. For "x|a|b|ok|temp|21|40" this stores etip=a, idesp=b, vseti=1,
                        // temp=21 and vlag=40.
                        val words = result.toString().split("|")
                        if (words.size < 7) return@Runnable
                        saveDataESP("etip",words[1])
                        saveDataESP("idesp",words[2])
                        // Only "ok" marks the device as connected; it also sets countSleep to 190,
                        // which starts the progress speed-up.
                        if(words[3]=="ok") {
                            saveDataESP("vseti","1")
                            countSleep = 190
                        }
                        if(words[4]=="temp") {
                            saveDataESP("temp",words[5])
                        }
                        if(words[6].length > 0){
                            saveDataESP("vlag",words[6])
                        }

                    })
                }
                response.close()
            } catch (e: IOException) {
                // On a network failure only a toast is shown, and "vseti" is left untouched.
                runOnUiThread { Toast.makeText(this, R.string.no_answer, Toast.LENGTH_LONG).show() }
            }
        }).start()
    }
}
