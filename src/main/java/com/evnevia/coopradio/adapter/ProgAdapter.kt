/*
 * RecyclerView adapter listing Prog entries, each row showing a time slot (horario) and a
 * description.
 */
package com.evnevia.coopradio.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnevia.coopradio.R
import com.evnevia.coopradio.model.Prog

class ProgAdapter : RecyclerView.Adapter<ProgAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both views are looked up once per holder, so binding only sets their text.
         */
        val horario: TextView = view.findViewById(R.id.horario)
        val desc: TextView = view.findViewById(R.id.descripcion)
    }

    var data: List<Prog> = listOf()
        set(value) {
            // Assigning a new list is the only path that refreshes the rows, because changing the
            // current list in place does not notify. notifyDataSetChanged rebinds every visible
            // row.
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_prog, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.horario.text = data[position].horario
        holder.desc.text = data[position].descripcion
    }
}
