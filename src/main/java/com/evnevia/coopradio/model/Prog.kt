package com.evnevia.coopradio.model

/**
 * One row of the station's schedule: its time slot and what is on.
 */
class Prog(val horario: String?, val descripcion: String?)
