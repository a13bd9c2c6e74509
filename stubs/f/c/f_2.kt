// Stand-in for Retrofit 2's @GET under its mangled name f.c.f_2.
package f.c

typealias f_2 = retrofit2.http.GET
