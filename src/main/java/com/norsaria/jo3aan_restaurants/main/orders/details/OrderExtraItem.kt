/*
 * A fragment that puts a name and a content string, both taken from constructor properties, into
 * its inflated layout once the view exists. Attaching goes through LocaleManager.setLocale, and
 * super.onAttach runs only when that call returns a context.
 */
package com.norsaria.jo3aan_restaurants.main.orders.details

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.utils.LocaleManager

class OrderExtraItem(var nameString: String? = null, var contentString: String? = null) : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order_extra_item, container, false)
    }
    override fun onAttach(context: Context) {
        LocaleManager.setLocale(context)?.let { super.onAttach(it) }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! throws if the inflated layout has no view with this id.
        getView()?.findViewById<TextView>(R.id.name)!!.text = nameString
        getView()?.findViewById<TextView>(R.id.content)!!.text=contentString
    }

}
