/*
 * Lists the station's schedule. The view holds a RecyclerView bound to one ProgAdapter, and each
 * time the view is created the schedule collection is read once from Firestore. Every document
 * becomes a row, and a failed read shows a long toast instead.
 */
package com.evnevia.coopradio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnevia.coopradio.R
import com.evnevia.coopradio.adapter.ProgAdapter
import com.evnevia.coopradio.model.Prog
import com.google.firebase.firestore.FirebaseFirestore

/**
 * The station's schedule, read from the "programacion" documents of the app's configuration.
 */
class FragmentProgramacion : Fragment() {
    /**
     * Made with the fragment, so it outlives a recreated view and is bound again in onViewCreated.
     */
    private val adapter = ProgAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_programacion, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter

        FirebaseFirestore.getInstance().collection("app").document("m350YQHzy1YHIWITd3XqAAQL4ew2").collection("programacion")
            .get().addOnSuccessListener {
                // Rows follow the order of the query result, and a missing field gives a null in
                // its Prog.
                adapter.data = it.map { doc -> Prog(doc["horario"] as String?, doc["descripcion"] as String?) }
            }.addOnFailureListener {
                Toast.makeText(requireContext(), R.string.msg_sww, Toast.LENGTH_LONG).show()
            }
    }
}
