// Stand-in for the Zoho Desk portal SDK's DeskProfileResponse: the chat user's name and phone.
package com.zoho.deskportalsdk.android.network

class DeskProfileResponse {
    var fullName: String? = null
    var phone: String? = null
}
