/*
 * Hosts the Compose kiosk UI in a full-screen activity and puts leaving it behind a PIN dialog.
 * onCreate keeps the display on, hides the system bars, sends Back to the PIN dialog and only then
 * sets the content. onDestroy disconnects PusherManager. The dialog finishes the activity only
 * when the typed digits match the stored exit PIN.
 */
package com.caltavia.mobile.landscape.ui

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.appcompat.app.AlertDialog
import com.caltavia.mobile.landscape.network.PusherManager

/** The kiosk: screen kept on, system bars hidden, back asks for the exit PIN. */
class PlayerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Sticky immersive mode lets a swipe reveal the bars briefly, then hides them again.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        // The callback is enabled from the start and tied to this activity's lifecycle, so Back
        // never reaches the default finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = showExitPinDialog(this@PlayerActivity)
        })
        setContent { PairingOrPlayerScreen() }
    }

    override fun onDestroy() {
        PusherManager.disconnect()
        super.onDestroy()
    }
}

// -------------------- 🔹 Exit with PIN --------------------
fun showExitPinDialog(context: Context) {
    val input = EditText(context).apply {
        // The number-password variation gives a digit keypad and masks what is typed.
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }

    AlertDialog.Builder(context)
        .setTitle("Admin Exit")
        .setMessage("Enter PIN to exit kiosk mode")
        .setView(input)
        .setPositiveButton("Unlock") { dialog, _ ->
            // The device's "exit_pin" setting, 1234 until one is set.
            if (input.text.toString() == context.getSharedPreferences("kiosk", Context.MODE_PRIVATE).getString("exit_pin", "1234")) {
                // The cast requires the dialog's context to be a ComponentActivity; any other
                // context throws ClassCastException here.
                val activity = context as ComponentActivity
                activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                Toast.makeText(context, "Kiosk mode disabled", Toast.LENGTH_SHORT).show()
                activity.finish()
            } else {
                Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show()
            }
            // The dialog closes on a wrong PIN too, so another try needs another Back press.
            dialog.dismiss()
        }
        .setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        .show()
}
