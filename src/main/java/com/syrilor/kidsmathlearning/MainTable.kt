/*
 * Shows one multiplication table at a time, starting at the table of 1. The text built by the
 * application is put in a text view and passed to app.speak. The previous and next buttons change
 * the table number and show it again.
 */
package com.syrilor.kidsmathlearning

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainTable : AppCompatActivity(), View.OnClickListener {
    private lateinit var app: MainTTSApplication
    private lateinit var tableView: TextView
    /**
     * This value is not saved in the instance state, so a recreated screen starts again at the
     * table of 1.
     */
    private var tableOf = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_table)

        app = application as MainTTSApplication
        tableView = findViewById(R.id.tvtable)
        findViewById<Button>(R.id.btn_prev).setOnClickListener(this)
        findViewById<Button>(R.id.btn_next).setOnClickListener(this)

        showTable()
    }

    // Steps through the tables of 1..10, wrapping around at both ends.
    override fun onClick(view: View) {
        // Clicks from any other view return early, so the table is not shown or spoken again.
        when (view.id) {
            R.id.btn_prev -> tableOf = if (tableOf == 1) 10 else tableOf - 1
            R.id.btn_next -> tableOf = if (tableOf == 10) 1 else tableOf + 1
            else -> return
        }
        showTable()
    }

    private fun showTable() {
        val table = app.buildTimesTable(tableOf)
        tableView.text = table
        app.speak(table)
    }
}
