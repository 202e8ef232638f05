// Stand-in for the Zoho Desk portal SDK's DeskConfig: holds the chat language.
package com.zoho.deskportalsdk

class DeskConfig private constructor(val language: String?) {
    class Builder {
        private var language: String? = null

        fun setLanguage(language: String?): Builder {
            this.language = language
            return this
        }

        fun build() = DeskConfig(language)
    }
}
