// Stand-in for Picasso's com.squareup.picasso.Picasso under its mangled name com.d.a.t.
package com.d.a

typealias t = com.squareup.picasso.Picasso
