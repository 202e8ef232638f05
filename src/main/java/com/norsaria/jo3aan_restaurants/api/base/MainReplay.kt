/*
 * A server reply with optional message and data and a non-null errors object.
 */
package com.norsaria.jo3aan_restaurants.api.base

import com.norsaria.jo3an.api.base.ValidationError

class MainReplay(val message:String?,val data: DataReplay?,val errors: ValidationError) {
}
