// Stand-in for Retrofit 2's @Query under its mangled name d.c.t.
package d.c

typealias t = retrofit2.http.Query
