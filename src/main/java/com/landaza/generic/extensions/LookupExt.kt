package com.landaza.generic.extensions

import android.content.Context
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.ResolverConfig
import org.xbill.DNS.config.AndroidResolverConfigProvider

/**
 * Points the lookup at the dns servers of the device's network, over TCP.
 * On Android dnsjava finds them only through the context.
 */
fun Lookup.prepare(context: Context) {
    AndroidResolverConfigProvider.setContext(context)
    ResolverConfig.refresh()
    val resolver = ExtendedResolver()
    resolver.setTCP(true)
    setResolver(resolver)
}
