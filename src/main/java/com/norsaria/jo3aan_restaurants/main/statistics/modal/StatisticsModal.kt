/*
 * Nested data classes hold a statistics result: a message, an optional global error, share totals,
 * and transactions, each linked to an account and its accountable name and image.
 */
package com.norsaria.jo3aan_restaurants.main.statistics.modal

data class StatisticsModal(
    var data: Data?,
    var errors: Errors?,
    var message: String?
) {
    data class Data(
        var more_available: String?,
        var result: String?,
        var stats: Stats?,
        var transactions: List<Transaction>?
    ) {
        /**
         * Shares and total are strings, so any arithmetic needs parsing first and must handle null
         * or non-numeric text.
         */
        data class Stats(
            var app_percentage: String?,
            var app_share: String?,
            var branch_share: String?,
            var total: String?
        )

        /**
         * Every field is nullable, so each transaction value may be missing on its own.
         */
        data class Transaction(
            var account: Account?,
            var amount: String?,
            var created_at: String?,
            var entity_id: String?,
            var entity_type: String?,
            var id: String?,
            var transaction_type: String?
        ) {
            data class Account(
                var accountable: Accountable?,
                var balance: String?,
                var created_at: String?,
                var id: String?,
                var title: String?
            ) {
                data class Accountable(
                    var image: String?,
                    var name: String?
                )
            }
        }
    }

    data class Errors(
        var global: String?
    )
}
