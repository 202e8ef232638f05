// Stand-in for the Zoho Desk portal SDK's DeskUser: the guest's name and phone.
package com.zoho.deskportalsdk.android.util

class DeskUser {
    var name: String? = null
    var phone: String? = null
}
