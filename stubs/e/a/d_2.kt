// Stand-in for a Markdown-to-HTML processor under its mangled name e.a.d_2: a(markdown) hands on to org.commonmark.
package e.a

import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

class d_2 {
    fun a(markdown: String): String = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdown))
}
