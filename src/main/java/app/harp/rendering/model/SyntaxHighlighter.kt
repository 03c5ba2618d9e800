/*
 * Finds comment, string, number, keyword and type spans in source code for a language tag. The tag
 * is reduced to a family, which picks a keyword set and one of three combined regexes that differ
 * only in comment syntax. tokens scans the code once with that regex and maps the group of each
 * hit to a token kind.
 */
package app.harp.rendering.model

object SyntaxHighlighter {

  /**
   * Keyed by family name from family(); each string is split on single spaces, so concatenated
   * pieces must keep one space at each join.
   */
  private val keywordSets: Map<String, Set<String>> = mapOf(
    "swift" to words(
      "actor any as associatedtype async await break case catch class continue default defer " +
        "deinit do else enum extension fallthrough false fileprivate final for func guard if " +
        "import in init inout internal is lazy let mutating nil nonisolated open operator " +
        "override private protocol public repeat rethrows return self Self some static struct " +
        "subscript super switch throw throws true try typealias var weak where while",
    ),
    "python" to words(
      "and as assert async await break class continue def del elif else except False finally " +
        "for from global if import in is lambda None nonlocal not or pass raise return True " +
        "try while with yield match case",
    ),
    "javascript" to words(
      "async await break case catch class const continue debugger default delete do else " +
        "export extends false finally for from function if import in instanceof let new null " +
        "of return static super switch this throw true try typeof undefined var void while " +
        "with yield interface type implements enum readonly as",
    ),
    "go" to words(
      "break case chan const continue default defer else fallthrough for func go goto if " +
        "import interface map package range return select struct switch type var nil true false",
    ),
    "rust" to words(
      "as async await break const continue crate dyn else enum extern false fn for if impl " +
        "in let loop match mod move mut pub ref return self Self static struct super trait " +
        "true type unsafe use where while",
    ),
    "java" to words(
      "abstract boolean break byte case catch char class const continue default do double " +
        "else enum extends final finally float for if implements import instanceof int " +
        "interface long new null package private protected public return short static super " +
        "switch this throw throws true false try void while val var fun object when",
    ),
    "c" to words(
      "auto break case char const continue default do double else enum extern float for goto " +
        "if int long register return short signed sizeof static struct switch typedef union " +
        "unsigned void volatile while",
    ),
    "cpp" to words(
      "auto break case char const continue default do double else enum extern float for goto " +
        "if int long register return short signed sizeof static struct switch typedef union " +
        "unsigned void volatile while class namespace template typename public private " +
        "protected virtual new delete this bool true false nullptr using",
    ),
    "sql" to words(
      "select from where insert into values update set delete create table drop alter add " +
        "join left right inner outer on group by order having limit offset as and or not " +
        "null is in like distinct union all primary key foreign references index view",
    ),
    "shell" to words(
      "if then else elif fi for while do done case esac function in return export local " +
        "echo exit",
    ),
  )

  /**
   * These tags fall back to the javascript family but use # comments, so yaml gets javascript
   * keywords with hash comments.
   */
  private val hashLanguages = setOf("yaml", "yml", "toml", "ruby", "rb", "r")
  private val hashComment = makeRegex("#[^\\n]*")
  private val sqlComment = makeRegex("--[^\\n]*")
  private val cComment = makeRegex("//[^\\n]*|/\\*[\\s\\S]*?\\*/")

  /**
   * Tokens come out non-overlapping and in ascending start order, because findAll moves left to
   * right and never revisits consumed text.
   */
  fun tokens(code: String, language: String?): List<HighlightToken> {
    val family = family(language)
    val keywords = keywordSets[family] ?: emptySet()
    val tag = language?.lowercase().orEmpty()
    // Hash comments take precedence over SQL and C style; a null or unknown language gets
    // javascript keywords with C comments.
    val commentRegex =
      if (family == "python" || family == "shell" || tag in hashLanguages) hashComment
      else if (family == "sql") sqlComment
      else cComment
    val caseInsensitive = family == "sql"
    val result = mutableListOf<HighlightToken>()

    // At each position the alternatives are tried in group order, so a comment start beats a
    // string. Words inside strings or comments are consumed there and never checked as keywords.
    commentRegex.findAll(code).forEach { match ->
      val groups = match.groups
      val kind = when {
        groups[1] != null -> TokenKind.Comment
        groups[2] != null -> TokenKind.String
        groups[3] != null -> TokenKind.Number
        groups[4] != null -> {
          val word = groups[4]!!.value
          // In SQL the lookup is lowercased, so SELECT and select both match the lowercase keyword
          // set.
          val lookup = if (caseInsensitive) word.lowercase() else word
          when {
            keywords.contains(lookup) -> TokenKind.Keyword
            // Capitalised non-keywords count as types: List becomes Type, while a lone X or any
            // lowercase identifier gets no token.
            word.first().isUpperCase() && word.length > 1 -> TokenKind.Type
            else -> null
          }
        }
        else -> null
      }
      if (kind != null) {
        // The regex range end is inclusive, so one is added: a match covering 4..7 becomes start
        // 4, end 8.
        result.add(HighlightToken(match.range.start, match.range.endInclusive + 1, kind))
      }
    }

    return result
  }

  private fun words(source: String): Set<String> = source.split(" ").toSet()

  // Groups: 1 comment, 2 string, 3 number, 4 identifier.
  private fun makeRegex(commentSource: String): Regex {
    // Triple quotes are tried before plain double quotes, so a docstring is not split into an
    // empty string plus text. Quoted strings stop at a newline, but backticks may span lines.
    // Numbers accept hex, underscores, a fraction and an exponent, such as 0x1F, 1_000 or 3.14e-2.
    val source =
      "($commentSource)|" +
        "(\"\"\"[\\s\\S]*?\"\"\"|\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*'|" +
        "`(?:\\\\.|[^`\\\\])*`)|" +
        "(\\b(?:0x[0-9a-fA-F_]+|\\d[\\d_]*(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)\\b)|" +
        "(\\b[A-Za-z_][A-Za-z0-9_]*\\b)"
    return Regex(source)
  }

  /**
   * Tags are matched case-insensitively. Kotlin, Scala, C# and Dart share the java set, and
   * anything unrecognised, including null, falls back to javascript.
   */
  internal fun family(language: String?): String = when (language?.lowercase()) {
    "swift" -> "swift"
    "python", "py", "python3" -> "python"
    "javascript", "js", "jsx", "typescript", "ts", "tsx" -> "javascript"
    "go", "golang" -> "go"
    "rust", "rs" -> "rust"
    "kotlin", "kt", "java", "scala", "csharp", "c#", "cs", "dart" -> "java"
    "c", "objc", "objective-c", "h" -> "c"
    "cpp", "c++", "cc", "hpp" -> "cpp"
    "sql" -> "sql"
    "shell", "sh", "bash", "zsh", "console" -> "shell"
    else -> "javascript"
  }
}
