/*
 * Describes one id/state row, together with the table and column names and the CREATE TABLE text
 * that DatabaseHelper uses; new objects get a random UUID.
 */
package com.norsaria.jo3aan_restaurants.db

import java.util.UUID

class StaticValue(
    var id: String = UUID.randomUUID().toString(),
    var state: Boolean? = false
) {

    companion object {

        val TABLE_NAME = "static_table"
        val c_id = "id"
        val c_state = "state"

        //create table
        val CREATE_TABLE = "CREATE TABLE $TABLE_NAME($c_id TEXT PRIMARY KEY," +
                "$c_state TEXT)"

    }
}
