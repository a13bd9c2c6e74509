// Stand-in for Retrofit 2's @POST under its mangled name d.c.o.
package d.c

typealias o = retrofit2.http.POST
