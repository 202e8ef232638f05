package com.norsaria.jo3aan_restaurants.main.menu.modal

/**
 * The branch's dish categories, as offered in the menu filter.
 */
data class CategoryModel(
    val `data`: Data?,
    val message: String?
) {
    data class Data(
        val categories: List<Category?>?
    ) {
        data class Category(
            val id: String?,
            val title: String?
        )
    }
}
