/*
 * Splits a formula string into a list of Tokens, each holding its kept text, a TokenType and the
 * index of its first source character. scan feeds characters one at a time to scanOneChar. While
 * no token is open, each searcher in _searchers is asked in list order, and the first that does
 * not answer UNKNOWN becomes _currentSearcher and owns the token being built. Later characters go
 * to that searcher alone until it reports an end or a yield; on a yield, the other searchers are
 * asked to take the character. After the last character the open searcher is handed EOT, and any
 * ScanCharException gets the index of the character where it happened.
 */
package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.common.Res
import kd.bos.olapServer.grammar.exception.ScanCharException

/* *
 *
 * @description 词法扫描器
 * 1.双引号定界和单引号定界的字符串都作为字符串词。
 * 2.小括号、逗号、冒号(:)、问号(?)都算单独词。
 * 3.比较运算符有 <、>、>=、<=、=、==、<>、!=、!
 * 4.逻辑运算符有 &&、||
 */
class Scanner {
    companion object {
        /**
         * Marker passed to the open searcher once after the last character, so it can close its
         * token or reject one left unclosed.
         */
        const val EOT: Char = '\u0004'

        /**
         * ASCII characters that WordSearcher rejects by throwing. Because WordSearcher is the
         * catch-all, these characters fail the scan except inside a string or reference. Backtick
         * still starts a REFERENCEPLUS token during a lookup, since ReferencePlusSearcher is asked
         * before WordSearcher.
         */
        private val RESERVED: BooleanArray = BooleanArray(128) { false }
        init {
            RESERVED['#'.code] = true;
            RESERVED['$'.code] = true;
            RESERVED['.'.code] = true;
            RESERVED[';'.code] = true;
            RESERVED['@'.code] = true;
            RESERVED['\\'.code] = true;
            RESERVED['^'.code] = true;
            RESERVED['`'.code] = true;
            RESERVED['{'.code] = true;
            RESERVED['}'.code] = true;
            RESERVED['~'.code] = true;
        }
    }
    /**
     * Order matters: lookups pick the first searcher not answering UNKNOWN. WordSearcher accepts
     * any non-reserved character, so it must stay last, with every more specific searcher before
     * it.
     */
    private val _searchers: List<AbstractSearcher>

    init {
        val searchers = ArrayList<AbstractSearcher>()
        searchers.add(BlankSearcher())
        searchers.add(SingleSignSearcher('+', Token.TokenType.PLUS))
        searchers.add(SingleSignSearcher('-', Token.TokenType.MINUS))
        searchers.add(SingleSignSearcher('*', Token.TokenType.MULTIPLY))
        searchers.add(SingleSignSearcher('/', Token.TokenType.DIVIDE))
        searchers.add(SingleSignSearcher('%', Token.TokenType.MOD))
        searchers.add(SingleSignSearcher('(', Token.TokenType.LBRACKET))
        searchers.add(SingleSignSearcher(')', Token.TokenType.RBRACKET))
        searchers.add(SingleSignSearcher(',', Token.TokenType.COMMA))
        searchers.add(SingleSignSearcher('?', Token.TokenType.IIF))
        searchers.add(SingleSignSearcher(':', Token.TokenType.IIF2))
        searchers.add(RelationOperatorsSearcher())
        // A second one starts an operator right after the first yields, as the second "!" of "!!a".
        searchers.add(RelationOperatorsSearcher())
        searchers.add(LogicOperatorsSearcher())
        searchers.add(NumberSearcher())
        searchers.add(StringSearcher('\"'))
        searchers.add(StringSearcher('\''))
        searchers.add(ReferenceSearcher('[', ']'))
        searchers.add(ReferencePlusSearcher('`', '`'))
        searchers.add(WordSearcher())
        this._searchers = searchers
    }

    /**
     * Searcher holding the token now being built, or null between tokens. The lookup methods set
     * it, and it is cleared once a token is emitted.
     */
    private var _currentSearcher: AbstractSearcher? = null

    /**
     * Scans the whole formula in one pass. On a ScanCharException the open searcher is reset
     * before rethrowing, so the next call starts clean, and the exception's idx is the failing
     * character's index.
     */
    @Throws(ScanCharException::class)
    fun scan(formula: String): List<Token> {
        val tokens = ArrayList<Token>()
        // Only the pointer is cleared here; searcher buffers are emptied when their tokens are
        // emitted or when a ScanCharException is caught.
        _currentSearcher = null
        var i = 0
        val c = formula.length
        while (i < c) {
            val chr = formula[i]// 取 TChar
            try {
                scanOneChar(tokens, chr, i)
                i++
            } catch (ex: ScanCharException) {
                val searcher = _currentSearcher
                searcher?.reset()
                ex.idx = i
                throw ex
            }
        }
        // check the end
        val searcher = _currentSearcher
        // A token still open at the end gets EOT. Blanks, words, numbers and one-character
        // relational operators yield and are emitted ending at the last index, while an unclosed
        // string or reference, or a lone & or |, throws.
        if (searcher != null) {
            try {
                searcher.check(EOT)
            } catch (ex: ScanCharException) {
                // Index of the token's first source character. For example, the formula a+'xy has
                // length 5 and the open string's text 'xy has length 3, so idx is 2, the opening
                // quote.
                val afterStartMark = formula.length - searcher.text.length - searcher.droppedCount
                ex.idx = afterStartMark
                searcher.reset()
                throw ex
            }
            val endCharIdx = formula.length - 1
            tokens.add(searcher.createTokenAndReset(endCharIdx))
        }
        return tokens
    }

    /**
     * Feeds one character at index idx. With no open token it looks up a searcher; otherwise the
     * open searcher decides whether the character continues, ends or falls outside its token.
     */
    private fun scanOneChar(tokens: MutableList<Token>, chr: Char, idx: Int) {
        val currentSearcher = _currentSearcher
        if (currentSearcher == null) {
            // 还没找到, 寻找当前适合的 Searcher
            val result = lookupSearcher(chr)
            // Only a single-character sign can end on its first character, so its token starts and
            // ends at idx.
            if (result.isEnd) {
                // 找到了, 并且完整
                tokens.add(_currentSearcher!!.createTokenAndReset(idx))
                _currentSearcher = null
            }
        } else {
            val result = currentSearcher.check(chr)
            // YIELD means chr does not belong to the open token, which therefore ends before idx
            // unless no other searcher takes chr.
            if (result.isYield) {
                // 当前的 Searcher 已经结束, 需要检查当前的字符
                val oldSearcher = currentSearcher
                val anotherResult = lookupAnotherSearcher(chr)
                // This happens only while WordSearcher is open, because when any other searcher is
                // open the lookup still includes WordSearcher, which takes every non-reserved
                // character. lookBack(true) then adds chr to the word, so ab_c becomes one WORD;
                // for other searchers lookBack(true) throws.
                if (anotherResult == null) {
                    // 当前的 Searcher 需要进行回退
                    oldSearcher.lookBack(true)
                } else {
                    // 当前的 Searcher 结束了
                    oldSearcher.lookBack(false)
                    // The finished token ends at the previous character: in ab+ the word gets end
                    // 1 and start 0, and + is emitted at 2 just after.
                    tokens.add(oldSearcher.createTokenAndReset(idx - 1))
                    if (anotherResult.isEnd) {
                        // 假如是单个字符的 token
                        tokens.add(_currentSearcher!!.createTokenAndReset(idx))
                        _currentSearcher = null
                    }
                }
            } else if (result.isEnd) {
                // 当前 Searcher 已经可以形成 token 了
                tokens.add(_currentSearcher!!.createTokenAndReset(idx))
                _currentSearcher = null
            }
        }
    }

    /**
     * Asks every searcher in order; those answering UNKNOWN keep no order state, because check
     * does not record that answer. Reaching the throw would need a character that WordSearcher
     * neither accepts nor rejects with ScanCharException.
     */
    private fun lookupSearcher(chr: Char): AbstractSearcher.CheckResult {
        for (searcher in _searchers) {
            val result = searcher.check(chr)
            if (result != AbstractSearcher.CheckResult.UNKNOWN) {
                _currentSearcher = searcher
                return result
            }
        }
        throw RuntimeException("Sth. must be wrong.")
    }

    /**
     * Same as lookupSearcher, but skips the searcher that just yielded, since its buffer still
     * holds the finished token.
     */
    private fun lookupAnotherSearcher(chr: Char): AbstractSearcher.CheckResult? {
        for (searcher in _searchers) {
            if (searcher == _currentSearcher) {
                continue
            }
            val result = searcher.check(chr)
            if (result != AbstractSearcher.CheckResult.UNKNOWN) {
                _currentSearcher = searcher
                return result
            }
        }
        return null
    }

    /**
     * Base of the per-token state machines. Each subclass answers one character at a time through
     * checkImpl, appending what it keeps to text, and check enforces the order of answers. After
     * an end-type answer, the caller must call createTokenAndReset or reset before the next check.
     */
    abstract class AbstractSearcher {
        /**
         * Answers are bit flags, and isStatus needs all given bits. So isEnd holds for both END
         * and SINGLE, while START and INSIDE only accept.
         */
        enum class CheckResult(private val _status: Int) {
            UNKNOWN(Status_Unknown),
            START(Status_Accept),
            INSIDE(Status_Accept),
            END(Status_End),
            SINGLE(Status_Accept or Status_End),
            YIELD(Status_Yield);

            val isEnd: Boolean
                get() = isStatus(Status_End)
            
            val isYield: Boolean
                get() = isStatus(Status_Yield)

            fun isStatus(status: Int): Boolean {
                return this._status and status == status
            }
        }

        /**
         * Kept characters of the current token, which can differ from the source: escapes are
         * decoded and a dot before an exponent is dropped.
         */
        var text: StringBuilder = StringBuilder()
            private set
        /** Characters read but not kept in text, such as an escape's backslash. */
        var droppedCount: Int = 0
            protected set
        /**
         * Last non-UNKNOWN answer since reset; null before the first character of a token.
         */
        private var _lastCheckResult: CheckResult? = null

        /**
         * Clears only the shared state; subclass flags are set again when their next token starts.
         */
        fun reset() {
            text.clear()
            droppedCount = 0
            _lastCheckResult = null
        }

        protected val isBeforeStart: Boolean
            get() = text.isEmpty()

        protected fun append(chr: Char) {
            text.append(chr)
        }

        /**
         * Drops the last kept character but counts it, so the position math still covers it in the
         * source.
         */
        protected fun removeLast() {
            if (!isBeforeStart) {
                text.deleteCharAt(text.length - 1)
                droppedCount++
            }
        }

        /**
         * The start index counts both kept and dropped characters back from the end. For the
         * formula x='a\tb', the string keeps a tab (5 kept characters) and drops 1 backslash; it
         * ends at 7, so it starts at 7 - 5 - 1 + 1 = 2.
         */
        fun createTokenAndReset(endCharIdx: Int): Token {
            val startCharIdx = endCharIdx - text.length - droppedCount + 1
            val token = Token(text.toString(), getTokenType(), startCharIdx)
            reset()
            return token
        }

        protected abstract fun getTokenType(): Token.TokenType

        /**
         * Wraps checkImpl with order rules: a token may not begin with YIELD, nothing may follow
         * an end-type answer, and UNKNOWN is not allowed once the token has started. Breaking
         * these rules throws RuntimeException, not ScanCharException.
         */
        @Throws(ScanCharException::class)
        fun check(chr: Char): CheckResult {
            val result = checkImpl(chr) ?: throw RuntimeException(Res.scannerException_1)
            // check check-order
            val lastCheckResult = _lastCheckResult
            if (lastCheckResult == null) {
                if (result.isStatus(Status_Yield)) {
                    throw RuntimeException(Res.scannerException_2)
                }
            } else {
                if (lastCheckResult.isStatus(Status_End)) {
                    throw RuntimeException(Res.scannerException_3)
                }
                if (result.isStatus(Status_Unknown)) {
                    throw RuntimeException(Res.scannerException_4)
                }
            }
            // UNKNOWN is not stored, so a searcher that declines during a lookup stays in its
            // before-start state.
            if (!result.isStatus(Status_Unknown)) {
                _lastCheckResult = result
            }
            return result
        }

        @Throws(ScanCharException::class)
        protected abstract fun checkImpl(chr: Char): CheckResult?

        open fun lookBack(isContinueOtherwiseEnd: Boolean) {
            if (isContinueOtherwiseEnd) {
                throw RuntimeException(Res.scannerException_5)
            }
        }

        companion object {
            /**
             * Distinct bits, so answers can combine them.
             */
            const val Status_Unknown: Int = 1
            const val Status_Accept: Int = 2
            const val Status_End: Int = 4
            const val Status_Yield: Int = 8
        }
    }

    /**
     * Collects a run of spaces and control characters, meaning anything up to ' ', into one BLANK
     * token.
     */
    private class BlankSearcher : AbstractSearcher() {
        override fun getTokenType(): Token.TokenType {
            return Token.TokenType.BLANK
        }

        override fun checkImpl(chr: Char): CheckResult {
            return if (isBeforeStart) {
                if (chr <= ' ') {
                    append(chr)
                    CheckResult.START
                } else {
                    CheckResult.UNKNOWN
                }
            } else {
                // EOT is itself below ' ', so it is excluded to make the end of text close the
                // run.
                if (chr <= ' ' && chr != EOT) {
                    append(chr)
                    CheckResult.INSIDE
                } else {
                    CheckResult.YIELD
                }
            }
        }
    }

    /**
     * Builds <, >, =, ! and the pairs <>, <=, >=, ==, !=. The pairs <<, >> and >< throw. Any other
     * second character yields and leaves a one-character operator, so <5 gives < then 5.
     */
    private class RelationOperatorsSearcher : AbstractSearcher() {
        private var _first = '\u0000'

        override fun getTokenType(): Token.TokenType {
            return Token.TokenType.RELOP
        }

        override fun checkImpl(chr: Char): CheckResult {
            if (isBeforeStart) {
                return if (chr == '<' || chr == '>' || chr == '=' || chr == '!') {
                    _first = chr
                    append(chr)
                    CheckResult.START
                } else {
                    CheckResult.UNKNOWN
                }
            }
            if (_first == '<') {
                if (chr == '>' || chr == '=') {
                    append(chr)
                    return CheckResult.END
                }
                if (chr == '<') {
                    throw ScanCharException(charArrayOf(_first, chr), 3)
                }
            } else if (_first == '>') {
                if (chr == '=') {
                    append(chr)
                    return CheckResult.END
                }
                if (chr == '>' || chr == '<') {
                    throw ScanCharException(charArrayOf(_first, chr), 3)
                }
            } else if (_first == '=') {
                if (chr == '=') {
                    append(chr)
                    return CheckResult.END
                }
            } else if (_first == '!') {
                if (chr == '=') {
                    append(chr)
                    return CheckResult.END
                }
            }
            return CheckResult.YIELD
        }
    }

    /**
     * Accepts only && and ||. A lone & or |, a mix such as &|, or either character at the end of
     * text throws.
     */
    private class LogicOperatorsSearcher : AbstractSearcher() {
        private var _first = '\u0000'
        override fun getTokenType(): Token.TokenType {
            return Token.TokenType.LOGIC
        }

        override fun checkImpl(chr: Char): CheckResult {
            if (isBeforeStart) {
                return if (chr == '&' || chr == '|') {
                    _first = chr
                    append(chr)
                    CheckResult.START
                } else {
                    CheckResult.UNKNOWN
                }
            }
            if (_first == '&' && chr == '&') {
                append(chr)
                return CheckResult.END
            }
            if (_first == '|' && chr == '|') {
                append(chr)
                return CheckResult.END
            }
            throw ScanCharException("$_first$chr", 3)
        }
    }

    /**
     * One-character token matching _sign, answered SINGLE so it closes at once.
     */
    private class SingleSignSearcher(private val _sign: Char, private val _tokenType: Token.TokenType) : AbstractSearcher() {

        override fun getTokenType(): Token.TokenType {
            return this._tokenType
        }

        override fun checkImpl(chr: Char): CheckResult {
            return if (chr == _sign) {
                append(chr)
                CheckResult.SINGLE
            } else {
                CheckResult.UNKNOWN
            }
        }
    }

    /**
     * Quoted string with both marks kept in text. A backslash is counted in droppedCount but not
     * kept. The next character must be a backslash, either quote, r, n or t, and the last three
     * are turned into control characters. The other quote mark needs no escape inside.
     */
    private class StringSearcher(private val _mark: Char) : AbstractSearcher() {
        private var _isEscaped = false
        override fun getTokenType(): Token.TokenType {
            return Token.TokenType.STRING
        }

        override fun checkImpl(chr: Char): CheckResult {
            val isMark = chr == _mark
            return if (isBeforeStart) {
                if (isMark) {
                    _isEscaped = false
                    append(chr)
                    CheckResult.START
                } else {
                    CheckResult.UNKNOWN
                }
            } else {
                if (_isEscaped) {
                    when (chr) {
                        '\\', '"', '\'' -> {
                            append(chr)
                        }
                        'r' -> {
                            append('\r')
                        }
                        'n' -> {
                            append('\n')
                        }
                        't' -> {
                            append('\t')
                        }
                        else -> {
                            throw ScanCharException("\\$chr", 4)
                        }
                    }
                    _isEscaped = false
                    CheckResult.INSIDE
                } else {
                    if (chr == '\\') {
                        _isEscaped = true
                        droppedCount++
                        CheckResult.INSIDE
                    } else if (isMark) {
                        append(chr)
                        CheckResult.END
                    } else if (chr == EOT) {
                        throw ScanCharException(_mark, 2)
                    } else {
                        append(chr)
                        CheckResult.INSIDE
                    }
                }
            }
        }
    }

    /**
     * Starts only on a digit, so .5 is not a number. Allows one dot and one e or E with an
     * optional following sign, and yields on anything else.
     */
    private class NumberSearcher : AbstractSearcher() {
        private var _isDotAppeared = false
        private var _isEAppeared = false
        private var isAddOrSubAppeared = false
        /**
         * Previous character given to check, updated on every call, including UNKNOWN answers
         * during lookups.
         */
        private var beforChr: Char? = null
        override fun getTokenType(): Token.TokenType {
            return Token.TokenType.NUMBER
        }

        override fun checkImpl(chr: Char): CheckResult {
            val isNum = chr in '0'..'9'
            val result: CheckResult
            if (isBeforeStart) {
                if (isNum) {
                    _isDotAppeared = false
                    _isEAppeared = false
                    isAddOrSubAppeared = false
                    append(chr)
                    result = CheckResult.START
                } else {
                    result = CheckResult.UNKNOWN
                }
            } else {
                if (isNum) {
                    append(chr)
                    result = CheckResult.INSIDE
                } else if (chr == '.') {
                    if (_isDotAppeared) {
                        throw ScanCharException(chr, 3)
                    }
                    _isDotAppeared = true
                    append(chr)
                    result = CheckResult.INSIDE
                } else if (chr == 'e' || chr == 'E') {
                    if (_isEAppeared) {
                        throw ScanCharException(chr, 3)
                    }
                    _isEAppeared = true
                    // A dot right before the exponent is dropped: 1.e5 is kept as 1e5 with one
                    // dropped character.
                    if (beforChr == '.') {
                        removeLast()
                    }
                    append(chr)
                    result = CheckResult.INSIDE
                } else if (chr == '+' || chr == '-') {
                    // A sign right after e or E joins the number, as in 1e-5. Otherwise it yields,
                    // so 1+2 gives NUMBER, PLUS, NUMBER.
                    if (beforChr == null || beforChr != 'e' && beforChr != 'E') {
                        result = CheckResult.YIELD
                    } else {
                        if (isAddOrSubAppeared) {
                            throw ScanCharException(chr, 3)
                        }
                        isAddOrSubAppeared = true
                        append(chr)
                        result = CheckResult.INSIDE
                    }
                } else {
                    result = CheckResult.YIELD
                }
            }
            beforChr = chr
            return result
        }
    }

    /**
     * Everything from the start mark up to the first end mark is kept, including blanks and
     * reserved characters. For backtick both marks are the same, which works because the start
     * mark is only tested before the token starts.
     */
    private open class ReferenceSearcher(private val _startMark: Char, private val _endMark: Char) : AbstractSearcher() {
        override fun getTokenType(): Token.TokenType {
            return Token.TokenType.REFERENCE
        }

        override fun checkImpl(chr: Char): CheckResult {
            val isStartMark = chr == _startMark
            val isEndMark = chr == _endMark
            return if (isBeforeStart) {
                if (isStartMark) {
                    append(chr)
                    CheckResult.START
                } else {
                    CheckResult.UNKNOWN
                }
            } else {
                if (isEndMark) {
                    append(chr)
                    CheckResult.END
                } else if (chr == EOT) {
                    throw ScanCharException(_startMark, 2)
                } else {
                    append(chr)
                    CheckResult.INSIDE
                }
            }
        }
    }

    /**
     * Scans exactly like ReferenceSearcher and only reports a different token type.
     */
    private class ReferencePlusSearcher(_startMark: Char, _endMark: Char) : ReferenceSearcher(_startMark, _endMark) {
        override fun getTokenType(): Token.TokenType {
            return Token.TokenType.REFERENCEPLUS
        }
    }

    /**
     * Catch-all, listed last. It starts on any non-reserved character, including ones no other
     * searcher takes, and continues on ASCII letters and digits.
     */
    private open class WordSearcher : AbstractSearcher() {
        private var _tempChar = '\u0000'
        override fun getTokenType(): Token.TokenType {
            return Token.TokenType.WORD
        }

        override fun checkImpl(chr: Char): CheckResult? {
            // Tested before the state, so a reserved character throws both when starting a word
            // and directly after one.
            if (chr.code < RESERVED.size && RESERVED[chr.code]) {
                throw ScanCharException(chr, 1)
            }
            return if (isBeforeStart) {
                append(chr)
                CheckResult.START
            } else {
                if (chr in 'A'..'Z' || chr in 'a'..'z' || chr in '0'..'9') {
                    append(chr)
                    CheckResult.INSIDE
                } else {
                    // Kept for lookBack, which adds it to the word if no other searcher claims it.
                    _tempChar = chr
                    CheckResult.YIELD
                }
            }
        }

        override fun lookBack(isContinueOtherwiseEnd: Boolean) {
            if (isContinueOtherwiseEnd) {
                append(_tempChar)
            }
            _tempChar = '\u0000'
        }
    }
}
