/*
 * An Annotation instance with no members, used to fill the annotation array in BaseApi.create.
 */
package com.norsaria.jo3aan_restaurants.api.base

class BaseApiCreateAnnotation : Annotation {

}
