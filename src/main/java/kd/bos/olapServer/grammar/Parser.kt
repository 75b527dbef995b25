/*
 * Turns a formula string into an expression tree. The Scanner splits the formula into tokens, and
 * an operator-precedence shift-reduce loop builds the tree on one working stack. Each token is
 * wrapped as a working element that carries a priority level and an operator position. Operands
 * and "(" are pushed directly, while a non-prefix operator first reduces the elements below it
 * whose priority is at least its own into ExprWrapper nodes. A ")" collapses back to its "(" and
 * builds a function call when a FunctionNameWrapper lies beneath it; after the last token an END
 * element reduces what remains, and the single root is then checked. The stack is an instance
 * field cleared at the start of each parse, so two parses on one instance must not overlap.
 */
package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.Parser.AbstractWorkingElement.OperatorPosition
import kd.bos.olapServer.grammar.Parser.AbstractWorkingElement.OperatorPriority
import kd.bos.olapServer.grammar.dragonExpr.DragonCondExpr
import kd.bos.olapServer.grammar.dragonExpr.DragonOpDivide
import kd.bos.olapServer.grammar.dragonExpr.DragonOpEqual
import kd.bos.olapServer.grammar.dragonExpr.DragonOpLarger
import kd.bos.olapServer.grammar.dragonExpr.DragonOpLargerEqual
import kd.bos.olapServer.grammar.dragonExpr.DragonOpLess
import kd.bos.olapServer.grammar.dragonExpr.DragonOpLessEqual
import kd.bos.olapServer.grammar.dragonExpr.DragonOpLogicAnd
import kd.bos.olapServer.grammar.dragonExpr.DragonOpLogicOr
import kd.bos.olapServer.grammar.dragonExpr.DragonOpMinus
import kd.bos.olapServer.grammar.dragonExpr.DragonOpMod
import kd.bos.olapServer.grammar.dragonExpr.DragonOpMultiply
import kd.bos.olapServer.grammar.dragonExpr.DragonOpNotEqual
import kd.bos.olapServer.grammar.dragonExpr.DragonOpPlus
import kd.bos.olapServer.grammar.exception.ParserException
import kd.bos.olapServer.grammar.exception.ScanCharException
import kd.bos.olapServer.grammar.expr.AbstractDulisticOpExpr
import kd.bos.olapServer.grammar.expr.AbstractExpr
import kd.bos.olapServer.grammar.expr.AbstractFunctionExpr
import kd.bos.olapServer.grammar.expr.AbstractOpExpr
import kd.bos.olapServer.grammar.expr.ConstanceExpr
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.NegativeExpr
import kd.bos.olapServer.grammar.expr.NotExpr
import kd.bos.olapServer.grammar.expr.NumberExpr
import kd.bos.olapServer.grammar.expr.RefExpr
import kd.bos.olapServer.grammar.expr.RefOtherExpr
import kd.bos.olapServer.grammar.expr.RefPlusExpr
import kd.bos.olapServer.grammar.expr.StringExpr
import kd.bos.olapServer.grammar.expr.VariantExpr

class Parser {

    /**
     * Produces the token list that syntaxParse consumes; parse translates only its
     * ScanCharException into ParserException.
     */
    private val _scanner: Scanner = Scanner()
    /**
     * Shared by every helper below. It holds unreduced operators, brackets, commas and operand
     * wrappers, with the top at the end of the list.
     */
    private val _stack: WorkingStack = WorkingStack()

    /** 使用可被替换的函数提供对象 */
    var functionProvider: FunctionProvider = FunctionProvider()

    /**
     * Optional hook; when it is null, the reference and variable checks are skipped instead of
     * failing.
     */
    private var _refConfirmer: IContextRelativedExprConfirmer? = null

    /** 使用可以被替换的表达式特性判断对象 */
    fun setContextRelativedExprConfirmer(refConfirmer: IContextRelativedExprConfirmer?) {
        // Takes effect for every expression built afterwards; passing null turns both checks off.
        _refConfirmer = refConfirmer
    }

    /** 将公式内容转换为Dragon的表达式抽象树 */
    fun parse(formula: String?): IExpr {
        // A null formula fails on the !! with a NullPointerException before any scanning, not with
        // a ParserException.
        val tokens: List<Token > = try{
            _scanner.scan(formula!!)
        }catch (ex: ScanCharException){
            // Wrapping means scanner failures and syntax failures both surface as ParserException.
            throw ParserException(ex)
        }
        return syntaxParse(tokens)
    }

    private fun syntaxParse(tokens: List<Token>): IExpr {
        // A previous parse that ended in an exception can leave elements behind; without the clear
        // they would become part of the new formula.
        _stack.clear() // clear data in stack at start behavior.

        // Tokens are read in source order; BLANK tokens come back as null and are skipped by the
        // continue below.
        val queue = TokenQueue(tokens)
        while (!queue.isEmpty()) {
            val tokenNode = queue.dequeue() ?: continue
            // 上一个已入栈的元素是属性字段，当前是等价追加
            val element: AbstractWorkingElement
            // A reference token directly after a WORD merges with it into one RefOtherExpr. Only
            // the top element is inspected, so any operator or bracket in between prevents the
            // merge.
            if (tokenNode.token?.type == Token.TokenType.REFERENCE && !_stack.isEmpty) {
                // The as? cast yields null for an already combined ExprWrapper on top, so the
                // merge is skipped for it.
                val previousNode = _stack.peek() as? TokenWrapper
                if (previousNode?.token?.type == Token.TokenType.WORD) {
                    val refOwnerNode = _stack.pop()
                    // Reading expr of the WORD yields a constant or a variable, and its encode()
                    // result becomes the owner name.
                    val braceName = refOwnerNode.expr.encode()
                    // Reading tokenNode.expr also runs the confirmer's reference check on the
                    // reference before its name is taken.
                    val otherExpr = RefOtherExpr(braceName, (tokenNode.expr as RefExpr).name)
                    // The wrapper reports Var priority, so from here on it is handled like any
                    // other variable operand.
                    element = RefOtherExprWrapper(otherExpr)
                } else {
                    element = this.transform(tokenNode)
                }
            } else {
                element = this.transform(tokenNode)
            }

            // Operands and "(" need no reduction; they are pushed or rejected, and the loop moves
            // on.
            if (pushSimpleToken(element) == true) continue
            // On an empty stack nothing can be reduced: an operator either starts the expression
            // as a prefix or is an error.
            if (pushOpToEmptyStack(element) == true) continue

            // Reduces everything on the stack that binds at least as tightly as element before it
            // is pushed; for ")" this also collapses the bracket group.
            tryToCompositeAhead(element)
            // A ")" is never stored, because the reduction above has already removed its matching
            // "(".
            if (element.priority != AbstractWorkingElement.OperatorPriority.RBracket) {
                _stack.push(element)
            }
        }//while

        // 最后的合成操作
        if (_stack.size > 1) {
            // END has the lowest level and no position, so it reduces every pending operator down
            // to the first unmatched "(", and it is never pushed itself.
            this.tryToCompositeAhead(TokenWrapper(null))
            // More than one element after the END pass means a bracket or comma stopped the
            // reduction, and only those two cases are reported with a position.
            if (_stack.size > 1) {
                while (!_stack.isEmpty) {
                    val node = _stack.pop()
                    if (node.priority == AbstractWorkingElement.OperatorPriority.LBracket) {
                        // An unclosed group such as "(a+b" ends as "(" under the sum, which gives
                        // error 7 at the bracket.
                        throw createException(7, node)
                    }
                    if (node.priority == AbstractWorkingElement.OperatorPriority.Comma) {
                        // A comma outside any call, as in "a,b", stays between its two operands
                        // and gives error 10 at the comma.
                        throw createException(10, node)
                    }
                }
                // Reached only if the leftover elements hold neither "(" nor ",".
                throw RuntimeException("Impossible")
            }
        } else if (_stack.size == 0) {
            // The stack is empty when the formula was empty, held only blank tokens or was just
            // "()"; this is error 5 at index 0.
            throw ParserException(5, 0)
        }

        // With only one element the END pass is not run, because a single element is either an
        // operand or a lone operator.
        val root = _stack.pop()
        // 检查正确性
        if (root.priority == AbstractWorkingElement.OperatorPriority.LBracket) {
            // A formula that is only "(" leaves the bracket as root.
            throw createException(7, root)
        }
        // The root must be an operand. A lone prefix operator such as "-" stays a wrapper at level
        // 30 and is error 9.
        if (root.priorityLevel < AbstractWorkingElement.OperatorPriority.Atom.level) {
            throw createException(9, root)
        }
        // 适配函数的情况下，需要确保不能出现谓词的情况。
        val result = root.expr
        // References are checked as each one is built, but variables are checked only here, once
        // the whole tree exists.
        this.checkVariantExpr(result)

        return result
    }

    /** 检查变量表达式所表示的辨别语法 */
    private fun checkVariantExpr(root: IExpr) {
        // Breadth-first walk that uses the list as a FIFO queue. Only children of AbstractOpExpr
        // nodes are followed, so the children of any other node type are not visited.
        val queue = ArrayList<IExpr>()
        queue.add(root)
        while (queue.isNotEmpty()) {
            val node = queue.removeAt(0)
            if (node is VariantExpr) {
                this._refConfirmer?.checkVariantExpr(node) // null 时不判断
            } else if (node is AbstractOpExpr) {
                // 不断检查子表达式
                for (subExpr in node.subExprs) {
                    queue.add(subExpr)
                }
            }
        }
    }

    /** 修改成负号或取非运算 */
    private fun transform(node: TokenWrapper): AbstractWorkingElement {
        // A "-" is unary when no operand precedes it: the stack is empty, or an operator, bracket
        // or comma is on top. In "a*-b" the top is "*", so the "-" becomes Negative; in "a-b" the
        // top is a and the "-" stays infix.
        if (node.priority == AbstractWorkingElement.OperatorPriority.Minus) {
            if (_stack.isEmpty || _stack.peek().priorityLevel < AbstractWorkingElement.OperatorPriority.Atom.level) {
                return NegativeWrapper(node.token)
            }
        } else if (node.priority == AbstractWorkingElement.OperatorPriority.Not) {
            // The same rule turns a "!" into a prefix NotWrapper, as in "a==!b".
            if (_stack.isEmpty || _stack.peek().priorityLevel < AbstractWorkingElement.OperatorPriority.Atom.level) {
                return NotWrapper(node.token)
            }
        }
        // Otherwise the token keeps the priority and position that TokenWrapper assigned to it.
        return node
    }

    /** 结合本例中Dragon表达式推算堆栈操作，判断堆栈是否要做出入栈 */
    private fun pushSimpleToken(node: AbstractWorkingElement): Boolean {
        // Const and Var cover literals, words, references and merged references; these and "(" are
        // handled completely here, and true tells the caller to skip reduction.
        return when (node.priority) {
            AbstractWorkingElement.OperatorPriority.Const,
            AbstractWorkingElement.OperatorPriority.Var -> {
                this.pushValue(node)
                true
            }

            AbstractWorkingElement.OperatorPriority.LBracket -> {
                this.pushLeftBracket(node)
                true
            }

            else -> {
                false
            }
        }
    }

    private fun pushValue(node: AbstractWorkingElement) {
        // Two operands in a row, as in "1 2" or "(a)b", are error 6 at the second one; an
        // operator, bracket or comma underneath is accepted.
        if (!_stack.isEmpty && _stack.peek().priorityLevel >= AbstractWorkingElement.OperatorPriority.Atom.level) {
            throw createException(6, node)
        }
        _stack.push(node)
    }

    private fun pushLeftBracket(node: AbstractWorkingElement) {
        if (!_stack.isEmpty) {
            val aheadNode = _stack.peek()
            // A "(" right after a Var turns that Var into a function name, as in "sum(". The
            // FunctionNameWrapper keeps the name's text and start index, and only Var priority
            // qualifies.
            if (aheadNode.priority == AbstractWorkingElement.OperatorPriority.Var) {
                // 将函数名称的节点进行替换成函数名称操作附加的信息，并弹出前节点中的函数名称操作信息
                val functionNameNode = FunctionNameWrapper(aheadNode.expr.encode(), aheadNode.chrIdxAtFormula)
                _stack.pop()
                _stack.push(functionNameNode)
            } else if (aheadNode.priorityLevel >= AbstractWorkingElement.OperatorPriority.Atom.level) {
                // A "(" after a finished operand, such as "(f)(1)" or "2(", is error 6.
                throw createException(6, node)
            }
        }
        // The "(" always goes on top, above the function name if there is one, and stays there
        // until a ")" or the final check removes it.
        _stack.push(node)
    }

    /** 空栈时处理操作符的入栈 */
    private fun pushOpToEmptyStack(node: AbstractWorkingElement): Boolean {
        if (_stack.isEmpty) {
            // Only operators get this far, because operands and "(" were pushed earlier; a "," or
            // ")" cannot begin a formula and is error 10 or error 8.
            if (node.priority == AbstractWorkingElement.OperatorPriority.Comma) {
                throw createException(10, node)
            } else if (node.priority == AbstractWorkingElement.OperatorPriority.RBracket) {
                throw createException(8, node)
            }

            // On an empty stack only a prefix operator may start the expression. An infix operator,
            // "?" or ":" there has no left operand.
            when (node.operatorPosition) {
                AbstractWorkingElement.OperatorPosition.Prefix -> {
                    _stack.push(node)
                    return true
                }

                AbstractWorkingElement.OperatorPosition.Infix,
                AbstractWorkingElement.OperatorPosition.Other -> {
                    throw createException(5, node)
                }

                else ->  {
                    // todo: 当添加操作符位置类型后，需要确定其功能是否与现有功能相容
                    throw RuntimeException("Modify here when OperatorPosition added.")
                }

            }//when
        }
        // On a non-empty stack the caller must reduce before pushing.
        return false
    }

    /**
     * 尝试将前面的原子表达式结合成复合表达式
     *
     * @param node 当前待入栈的节点
     */
    private fun tryToCompositeAhead(node: AbstractWorkingElement) {
        // Set once the matching "(" of a ")" has been popped; a ")" that never sets it is
        // unbalanced.
        var isTakeoff = false
        // Holds the operands, and inside a call the commas, that lie above the operator being
        // sought. Its top is the leftmost of them.
        val tempStack = WorkingStack() //新建栈辅助结合，最后还要放回原栈中
        while (!_stack.isEmpty) {
            val aheadNode = _stack.pop()
            // Only operators have a position; operands, brackets, commas and END have null.
            val oppos = aheadNode.operatorPosition
            if (oppos != null) {
                // ">=" makes operators of equal level left-associative. In "8-2-1", the first "-"
                // is reduced before the second is pushed, giving (8-2)-1 = 5. A prefix operator
                // has no operand on its left to reduce, and a "?" waits for its ":", so "--1" and
                // "a?b:c?d:e" group to the right.
                if (aheadNode.priorityLevel >= node.priorityLevel
                        && node.operatorPosition != AbstractWorkingElement.OperatorPosition.Prefix
                        && !(aheadNode.priority == AbstractWorkingElement.OperatorPriority.IFF
                            && node.operatorPosition == AbstractWorkingElement.OperatorPosition.Other)) {
                    when (oppos) {
                        AbstractWorkingElement.OperatorPosition.Infix -> {
                            // The right operand must be the single element in tempStack, and the
                            // left one is the next element on _stack; the result is pushed and the
                            // scan restarts with a fresh tempStack.
                            compositeInfixOp(tempStack, aheadNode as TokenWrapper)
                            // Example "1*2+3" at the "+": "*" (21) >= "+" (20) reduces 1*2, the
                            // restart then finds nothing more to reduce, and "+" is pushed.
                            tryToCompositeAhead(node)
                            return // 栈中有一操作符穿插操作符结合，需要继续找到尽头
                        }

                        AbstractWorkingElement.OperatorPosition.Prefix -> {
                            // Negative and Not take the single operand in tempStack, while a
                            // function name takes all the collected arguments and commas.
                            compositePrefixOp(tempStack, aheadNode)
                            // A call is reduced only by its own ")", which is used up at this
                            // point. Recursing with the same ")" would reduce operators outside
                            // the call and could take an enclosing "(".
                            if (aheadNode.priority != AbstractWorkingElement.OperatorPriority.FunctionName) {
                                tryToCompositeAhead(node)
                            }
                            return // 栈中有一操作符前缀操作符结合，需要继续找到尽头
                        }
                        AbstractWorkingElement.OperatorPosition.Other -> {
                            // The ":" is popped first, and its three partners are taken from
                            // _stack inside compositeOtherOp.
                            compositeOtherOp(tempStack, aheadNode as TokenWrapper)
                            tryToCompositeAhead(node)
                            return // 栈中有一操作符其它操作符结合，需要继续找到尽头
                        }
                        else -> {
                            // todo: 当添加操作符位置类型后，需要确定其功能是否与现有功能相容
                            throw RuntimeException("Modify here when OperatorPosition added.")
                        }
                    }
                } else {
                    // The first operator that binds more loosely than node stops the scan; it goes
                    // back on the stack, and node will sit above it.
                    _stack.push(aheadNode)
                    break
                }
            } else if (aheadNode.priority == AbstractWorkingElement.OperatorPriority.LBracket) {
                // 遇到 (，则本轮解析停止，即将 (中内容弹出
                if (node.priority == AbstractWorkingElement.OperatorPriority.RBracket) {
                    // The "(" is dropped here. When a function name lies beneath it, the loop
                    // continues so that the name is popped and reduced with the collected
                    // arguments.
                    isTakeoff = true
                    if (!_stack.isEmpty && _stack.peek().priority == AbstractWorkingElement.OperatorPriority.FunctionName) {
                        continue
                    }
                } else {
                    // For any other node a "(" acts as a floor: the bracket stays open, and
                    // nothing below it is touched.
                    _stack.push(aheadNode)
                }
                break
            } else if (aheadNode.priority == AbstractWorkingElement.OperatorPriority.Comma) {
                // 遇到逗号时，有两种情况，
                //          1\当前node为逗号时，表达式由四则运算符拼装
                //          2\当前node为右括号时，可能是被表达式，也可能是函数
                if (node.priority == AbstractWorkingElement.OperatorPriority.RBracket) {
                    // Under a closing bracket, commas are kept with the operands so a call can
                    // split its arguments. In "f(a,b)" tempStack ends as b, comma, a, with a on
                    // top.
                    tempStack.push(aheadNode)
                    continue
                } else {
                    // Any other node leaves the comma in place, so each argument between commas is
                    // reduced on its own.
                    _stack.push(aheadNode)
                    break
                }
            } else {
                // 遇到其它情况：aheadNode 为 Expr or functionExpr 的情况时
                tempStack.push(aheadNode)
            }
        }//while
        if (node.priority == AbstractWorkingElement.OperatorPriority.RBracket) { // ( )里面的
            if (!isTakeoff) {
                // No "(" was found below the ")", as in "a)", which is error 8.
                throw createException(8, node)
            } else if (!tempStack.isEmpty) { // tempStack.Count == 0可能是函数调用的情况: xxx()
                // A plain bracket group is rewrapped as a single Atom element.
                this.wrapExprWhenTakeoff(tempStack)
            }
        }
        while (!tempStack.isEmpty) { // 本轮尽头的结果还原
            // Popping tempStack undoes the reversal made by collecting, so the operands return in
            // their original order.
            _stack.push(tempStack.pop())
        }
    }

    private fun compositeOtherOp(poppedStack: WorkingStack, opNode: TokenWrapper) {
        // (A ? B : C)形式; a "?" reduced here has no ":", and a ":" needs "A ?" below B
        if (poppedStack.size == 1 && opNode.token!!.type == Token.TokenType.IIF2 && _stack.size >= 3) {
            // Trace for "x?1:2" at END: 2 is in tempStack, and _stack holds x, "?", 1 from bottom
            // to top.
            val subExpr2 = poppedStack.pop().expr // C
            var subWrapper1 = _stack.pop() // B
            // B, "?" and A are checked in turn; a misplaced piece, such as an operator where B
            // should be, is error 5 at the ":".
            if (subWrapper1.priorityLevel < AbstractWorkingElement.OperatorPriority.Atom.level) {
                throw createException(5, opNode)
            }
            val subWrapper2 = _stack.pop() // ?
            if (subWrapper2.priorityLevel != AbstractWorkingElement.OperatorPriority.IFF.level) {
                throw createException(5, opNode)
            }
            val cond =_stack.pop() // A
            if (cond.priorityLevel < AbstractWorkingElement.OperatorPriority.Atom.level) {
                throw createException(5, opNode)
            }

            var subExpr1 = subWrapper1.expr
            val op = opNode.token!!
            var opExpr: AbstractExpr = when(op.type) {
                Token.TokenType.IIF2-> {
                    DragonCondExpr(cond.expr, subExpr1, subExpr2)

                }
                else -> {
                    // todo: 当添加操作符位置类型后，需要确定其功能是否与现有功能相容
                    throw RuntimeException("Modify here when infix-operator added.")
                }
            }
            // The conditional node takes B's start index.
            _stack.push(ExprWrapper(opExpr, subWrapper1.chrIdxAtFormula))
        } else {
            // Each failed precondition is error 5 just past the operator. In "x?1", END reduces
            // the lone "?", and the error points after it.
            throw createExceptionAfterNode(5, opNode)
        }

    }

    private fun wrapExprWhenTakeoff(poppedStack: WorkingStack) {
        // One element between brackets becomes an Atom; a lone comma, as in "(,)", is error 10.
        if (poppedStack.size == 1) {
            val node = poppedStack.pop()
            if (node.priorityLevel == AbstractWorkingElement.OperatorPriority.Comma.level) {
                throw createException(10, node)
            }
            // The primary constructor keeps the expression's own index. Because the result is an
            // Atom and not a Var, "(f)(1)" is not read as a call.
            _stack.push(ExprWrapper(node.expr))
        } else {
            // Several elements mean a comma list in plain brackets, as in "(a,b)"; the first comma
            // popped is reported as error 10.
            while (!poppedStack.isEmpty) {
                //检查其中是否出现逗号，有逗号时由于函数名被检查出来少了
                val node = poppedStack.pop()
                if (node.priorityLevel == AbstractWorkingElement.OperatorPriority.Comma.level) {
                    throw createException(10, node)
                }
            }
            throw RuntimeException("Impossible")
        }
    }

    /** 结合中缀操作符 */
    private fun compositeInfixOp(poppedStack: WorkingStack, opNode: TokenWrapper) {
        // The left operand comes from _stack and must be an operand, so "(+1)" fails when it finds
        // "(" there.
        if (poppedStack.size == 1) {
            val subExpr2 = poppedStack.pop().expr
            val subWrapper1 = _stack.pop()
            if (subWrapper1.priorityLevel < AbstractWorkingElement.OperatorPriority.Atom.level) {
                throw createException(5, opNode)
            }
            val subExpr1 = subWrapper1.expr
            val op = opNode.token!!

            // Builds the Dragon node from op.type; "/" and "%" share Multiply priority but map to
            // their own nodes here.
            val opExpr: AbstractExpr = when (op.type) {
                Token.TokenType.PLUS -> {
                    DragonOpPlus(subExpr1, subExpr2)
                }
                Token.TokenType.MINUS -> {
                    DragonOpMinus(subExpr1, subExpr2)
                }
                Token.TokenType.MULTIPLY -> {
                    DragonOpMultiply(subExpr1, subExpr2)
                }
                Token.TokenType.DIVIDE -> {
                    DragonOpDivide(subExpr1, subExpr2)
                }
                Token.TokenType.MOD ->{
                    DragonOpMod(subExpr1, subExpr2)
                }
                // Logic and relational tokens share one token type per group, so the operator text
                // picks the node.
                Token.TokenType.LOGIC -> {
                    when (op.text) {
                        "&&" -> {
                            DragonOpLogicAnd(subExpr1, subExpr2)
                        }
                        "||" -> {
                            DragonOpLogicOr(subExpr1, subExpr2)
                        }
                        else -> {
                            // Unknown operator text is raised as scan error type 3 at the
                            // operator's position.
                            throw ParserException(ScanCharException(op.text, 3).apply { idx = op.chrIdxAtFormula })
                        }
                    }
                }
                Token.TokenType.RELOP -> {
                    when (op.text) {
                        ">" -> {
                            DragonOpLarger(subExpr1, subExpr2)
                        }
                        ">=" -> {
                            DragonOpLargerEqual(subExpr1, subExpr2)
                        }
                        "<" -> {
                            DragonOpLess(subExpr1, subExpr2)
                        }
                        "<=" -> {
                            DragonOpLessEqual(subExpr1, subExpr2)
                        }
                        "==" -> {
                            DragonOpEqual(subExpr1, subExpr2)
                        }
                        "!=" -> {
                            DragonOpNotEqual(subExpr1, subExpr2)
                        }
                        else -> {
                            throw ParserException(ScanCharException(op.text, 3).apply { idx = op.chrIdxAtFormula })
                        }

                    }//when
                }
                else -> {
                    // todo: 当添加操作符位置类型后，需要确定其功能是否与现有功能相容
                    throw RuntimeException("Modify here when infix-operator added.")
                }
            }//when

            // The combined node takes the left operand's index, so errors against it point at the
            // start of the whole sub-expression.
            _stack.push(ExprWrapper(opExpr, subWrapper1.chrIdxAtFormula))
        } else { // poppedStack.size > 1
            // An empty tempStack means the operator has no right operand, as in "a+", so the error
            // points just past the operator.
            throw createExceptionAfterNode(5, opNode)
        }
    }

    /** 结合前缀操作符 */
    private fun compositePrefixOp(poppedStack: WorkingStack, opNode: AbstractWorkingElement) {
        // Routes by priority: Negative and Not wrap one operand, and FunctionName consumes an
        // argument list.
        when (opNode.priority) {
            AbstractWorkingElement.OperatorPriority.Negative -> this.compositeNegativeExpr(poppedStack, opNode)
            AbstractWorkingElement.OperatorPriority.Not -> this.compositeNotExpr(poppedStack, opNode)
            AbstractWorkingElement.OperatorPriority.FunctionName -> this.compositeFunctionExpr(poppedStack, opNode as FunctionNameWrapper)
            else -> {
                // todo: 当添加操作符位置类型后，需要确定其功能是否与现有功能相容
                throw RuntimeException("Modify here when prefix-operator added.")
            }
        }
    }

    private fun compositeNotExpr(poppedStack: WorkingStack, notOp: AbstractWorkingElement) {
        // Exactly one operand must follow the "!"; a trailing "!" after other input, as in "a&&!",
        // is error 9 just past it.
        if (poppedStack.size == 1) {
            val expr = poppedStack.pop().expr
            val notExpr = NotExpr(expr)
            // The result is indexed at the operator, so "!x" reports errors from the "!".
            _stack.push(ExprWrapper(notExpr, notOp.chrIdxAtFormula))
        } else {
            throw createExceptionAfterNode(9, notOp)
        }
    }

    /** 结合负号为表达式 */
    private fun compositeNegativeExpr(poppedStack: WorkingStack, negativeOp: AbstractWorkingElement) {
        // A bracket group is already one Atom when the "-" is reduced, so "-(a+b)" gives a
        // NegativeExpr over the whole sum.
        if (poppedStack.size == 1) {
            val expr = poppedStack.pop().expr
            val negativeExpr = NegativeExpr(expr)
            _stack.push(ExprWrapper(negativeExpr, negativeOp.chrIdxAtFormula))
        } else {
            throw createExceptionAfterNode(9, negativeOp)
        }
    }

    /** 结合函数为表达式 */
    private fun compositeFunctionExpr(poppedStack: WorkingStack, opNode: FunctionNameWrapper) {
        // An unknown name is error 13 at the name. search returns a prototype, and its
        // createInstance builds the actual call node.
        val prototypeExpr: AbstractFunctionExpr = this.functionProvider.search(opNode.functionName)
            ?: throw createException(13, opNode)

        // checkSeparator is false when an argument is expected and true when a comma is expected;
        // popping tempStack yields the arguments in source order.
        var checkSeparator = false
        val params = ArrayList<IExpr>(3)
        while (!poppedStack.isEmpty) {
            val node = poppedStack.pop()
            if (checkSeparator == true) {
                if (node.priority == AbstractWorkingElement.OperatorPriority.Comma) {
                    // A comma with nothing after it, as in "f(a,)", is error 5 just past that
                    // comma.
                    if (poppedStack.isEmpty) {
                        throw createExceptionAfterNode(5, node)
                    }
                    checkSeparator = false
                } else {
                    // Two arguments without a comma between them cannot reach this point, because
                    // pushValue rejects them first.
                    throw RuntimeException("Impossible")
                }
            } else if (node.priorityLevel >= AbstractWorkingElement.OperatorPriority.Atom.level) {
                params.add(node.expr)
                checkSeparator = true
            } else if (node.priority == AbstractWorkingElement.OperatorPriority.Comma) {
                // A comma where an argument should be, as in "f(,a)" or "f(a,,b)", is error 5 at
                // that comma.
                throw createException(5, node)
            } else {
                throw RuntimeException("Impossible")
            }
        }
        val functionExpr: AbstractFunctionExpr
        try {
            // The prototype validates the argument list itself; "f()" reaches it with an empty
            // array.
            functionExpr = prototypeExpr.createInstance(params.toTypedArray())
        } catch (ex: ParserException) {
            // Types 13 and 15 are re-created at the function name's start so they point at the
            // call; other ParserExceptions keep their own position.
            if (ex.type == 13 ||
                ex.type == 15) {
                throw createException(ex.type, opNode)
            } else {
                throw ex
            }
        }
        // The call node is indexed at the start of the function name.
        _stack.push(ExprWrapper(functionExpr, opNode.formulaIndex))
    }

    /**
     * A cursor over the scanned tokens. dequeue does no bounds check, so isEmpty must be asked
     * before each call.
     */
    private inner class TokenQueue(private val tokens: List<Token>) {

        private var cursor: Int = 0

        fun isEmpty(): Boolean {
            return this.cursor >= this.tokens.size
        }

        /**
         * The cursor advances even for BLANK tokens, which come back as null.
         */
        fun dequeue(): TokenWrapper? {
            val token = this.tokens[this.cursor]
            this.cursor++
            return if (token.type == Token.TokenType.BLANK) null
                    else TokenWrapper(token)
        }
    }//class

    /** 需要代表两种符号：操作符和数字，所以用基类来存放这两类 */
    private class WorkingStack {
        /**
         * The end of the list is the top. peek and pop on an empty stack throw from ArrayList, so
         * callers test isEmpty first.
         */
        private val nodes: ArrayList<AbstractWorkingElement> = ArrayList()

        fun clear() {
            this.nodes.clear()
        }

        val isEmpty: Boolean get() = this.nodes.isEmpty()
        val size: Int get() = this.nodes.size


        fun peek(): AbstractWorkingElement {
            return this.nodes[this.nodes.size - 1]
        }

        fun pop(): AbstractWorkingElement {
            return this.nodes.removeAt(this.nodes.size - 1)
        }
        fun push(node: AbstractWorkingElement) {
            this.nodes.add(node)
        }
    }//class

    /**
     * The common view of everything on the stack: priority drives the reduction order,
     * operatorPosition says how an operator takes its operands, and expr can be read only on
     * operands.
     */
    abstract class AbstractWorkingElement {

        /**
         * Const, Var and Atom share level 65535, so every level check treats all three alike as
         * finished operands.
         */
        abstract val priority: OperatorPriority
        abstract val operatorPosition: OperatorPosition?
        abstract fun getChrIdxAtFormula(isAfterNode: Boolean): Int

        /**
         * Any level >= Atom (65535) means a finished operand. Brackets, comma and END share
         * -65535, so no operator level is ever at or below them and they never trigger a reduction
         * themselves. Not and Negative are 30 and bind tighter than "*" (21), which binds tighter
         * than "+" and "-" (20), then relational (11, 10), "&&" (9), "||" (8), "?" (7) and ":" (6).
         */
        enum class OperatorPriority(val level: Int) {
            Const(65535),
            Var(65535),
            Atom(65535),
            Negative(30),
            Multiply(21),
            Minus(20),
            Not(30), //!
            IFF(7), //?
            IFF2(6), //:
            Plus(20),
            /**
             * Larger (11) sits above Equal (10), so "a>b==c" groups as (a>b)==c.
             */
            Larger(11),
            Logic(9), //&&
            LogicOr(8), //||
            Equal(10),
            /**
             * Sits above the -65535 group but below every operator, so only a bracket-level node
             * can reduce it; in practice its own ")" does, once the "(" above it has been dropped.
             */
            FunctionName(-1),
            Comma(-65535),
            LBracket(-65535),
            RBracket(-65535),
            END(-65535)
        }

        /**
         * Prefix takes its operand on the right, Infix takes one on each side, and Other is the
         * "?"/":" pair, which is reduced as one step.
         */
        enum class OperatorPosition {
            Prefix,
            Infix,
            Other
        }

        /**
         * The start index used by most error positions.
         */
        val chrIdxAtFormula: Int get() = this.getChrIdxAtFormula(false)

        /**
         * Only operand wrappers override this; reading it on an operator or bracket throws.
         */
        open val expr: IExpr
            get() {
                throw RuntimeException("Unsupported")
            }

        /** 获取优先级的等级值 */
        val priorityLevel: Int get() = this.priority.level
    }//class

    /**
     * Wraps one scanner token, or null for the END marker; the priority and position are fixed at
     * construction from the token type.
     */
    private inner class TokenWrapper(val token: Token?) : AbstractWorkingElement() {
        override val priority: OperatorPriority
        /**
         * Stays null for operands, commas, brackets and END.
         */
        override var operatorPosition: OperatorPosition? = null

        init {
            if (this.token == null) {
                this.priority = OperatorPriority.END
            }
            else {
                when(this.token.type) {
                    Token.TokenType.PLUS -> {
                        this.priority = OperatorPriority.Plus
                        this.operatorPosition = OperatorPosition.Infix
                    }
                    Token.TokenType.MINUS -> {
                        this.priority = OperatorPriority.Minus
                        this.operatorPosition = OperatorPosition.Infix
                    }
                    Token.TokenType.MULTIPLY, Token.TokenType.DIVIDE, Token.TokenType.MOD-> {
                        this.priority = OperatorPriority.Multiply
                        this.operatorPosition = OperatorPosition.Infix
                    }
                    // The scanner reports "!" as a relational token. It starts as Infix with Not
                    // priority, and transform turns it into a NotWrapper in prefix position.
                    Token.TokenType.RELOP -> {
                        // '!'号合并成关系操作符时则表明是取非操作
                        this.priority = when(this.token.text) {
                            "!" -> OperatorPriority.Not
                            "!=", "==" -> OperatorPriority.Equal
                            else ->  OperatorPriority.Larger
                        }
                        this.operatorPosition = OperatorPosition.Infix
                    }
                    // "?" and ":" use Other, so an empty stack rejects them and
                    // tryToCompositeAhead reduces them together.
                    Token.TokenType.IIF->{
                        this.priority = OperatorPriority.IFF
                        this.operatorPosition = OperatorPosition.Other
                    }
                    Token.TokenType.IIF2->{
                        this.priority = OperatorPriority.IFF2
                        this.operatorPosition = OperatorPosition.Other
                    }
                    Token.TokenType.LOGIC -> {
                        this.priority = if (this.token.text == "||") OperatorPriority.LogicOr else OperatorPriority.Logic
                        this.operatorPosition = OperatorPosition.Infix
                    }
                    // Literals and names get no position, so tryToCompositeAhead collects them as
                    // operands.
                    Token.TokenType.STRING,
                    Token.TokenType.NUMBER -> {
                        this.priority = OperatorPriority.Const
                    }
                    Token.TokenType.REFERENCEPLUS,
                    Token.TokenType.REFERENCE,
                    Token.TokenType.WORD -> {
                        this.priority = OperatorPriority.Var
                    }
                    Token.TokenType.COMMA -> {
                        this.priority = OperatorPriority.Comma
                    }
                    Token.TokenType.LBRACKET -> {
                        this.priority = OperatorPriority.LBracket
                    }
                    Token.TokenType.RBRACKET -> {
                        this.priority = OperatorPriority.RBracket
                    }
                    else -> throw RuntimeException("Modify here when token-type added.")
                }//when
            }
        }//init

        /**
         * The after-node position is the token start plus its text length, e.g. 7 for "&&"
         * starting at 5.
         */
        override fun getChrIdxAtFormula(isAfterNode: Boolean): Int {
            val t = this.token!!
            return if (isAfterNode) {
                t.chrIdxAtFormula + t.text.length
            } else {
                t.chrIdxAtFormula
            }
        }

        /**
         * Builds a new expression on every read, so for references the confirmer check runs again
         * each time this is read.
         */
        override val expr: IExpr
            get() {
                val t = this.token!!
                var e: AbstractExpr = when (t.type) {
                    Token.TokenType.STRING -> {
                        StringExpr(t.text, true)
                    }
                    Token.TokenType.NUMBER -> {
                        NumberExpr(t.text)
                    }
                    Token.TokenType.REFERENCEPLUS -> {
                        val refExpr = RefPlusExpr(t.text, true)
                        // The index is set before the confirmer sees the reference.
                        refExpr.charIndexAtFormula = t.chrIdxAtFormula
                        this@Parser._refConfirmer?.checkRefExpr(refExpr)
                        refExpr
                    }
                    Token.TokenType.REFERENCE -> {
                        val refExpr = RefExpr(t.text, true)
                        refExpr.charIndexAtFormula = t.chrIdxAtFormula
                        this@Parser._refConfirmer?.checkRefExpr(refExpr)
                        refExpr
                    }
                    Token.TokenType.WORD -> {
                        // 与常量类区分开，能识别为常量则作为常量，否则作为变量
                        ConstanceExpr.acceptAndCreate(t.text) ?: VariantExpr(t.text)
                    }
                    else -> {
                        throw RuntimeException("Modify here when token-type added.")
                    }
                }
                // Set for every kind of node, including the reference cases that were already
                // given an index.
                e.charIndexAtFormula = t.chrIdxAtFormula

                return e
            }//get expr()

        override fun toString(): String {
            return this.token!!.text
        }
    }//class

    /**
     * Replaces an infix "-" token once transform finds it in prefix position;
     * compositeNegativeExpr reduces it.
     */
    private class NegativeWrapper(private val token: Token?) : AbstractWorkingElement() {
        override val priority: OperatorPriority get() {
            return OperatorPriority.Negative
        }
        override val operatorPosition: OperatorPosition get() {
            return OperatorPosition.Prefix
        }

        /**
         * A one-character operator, so its end position is its start plus 1.
         */
        override fun getChrIdxAtFormula(isAfterNode: Boolean): Int {
            val t = this.token!!
            return if (isAfterNode) {
                t.chrIdxAtFormula + 1
            } else {
                t.chrIdxAtFormula
            }
        }
        override fun toString(): String {
            return "-"
        }
    }

    /**
     * Replaces a "!" token in prefix position; compositeNotExpr reduces it.
     */
    private class NotWrapper(private val token: Token?) : AbstractWorkingElement() {
        override val priority: OperatorPriority get() {
            return OperatorPriority.Not
        }
        override val operatorPosition: OperatorPosition get() {
            return OperatorPosition.Prefix
        }

        override fun getChrIdxAtFormula(isAfterNode: Boolean): Int {
            val t = this.token!!
            return if (isAfterNode) {
                t.chrIdxAtFormula + 1
            } else {
                t.chrIdxAtFormula
            }
        }

        override fun toString(): String {
            return "!"
        }
    }

    /**
     * Stands in for a variable followed by "(" and lies under that "(" until the matching ")"
     * reduces it with the collected arguments.
     */
    private class FunctionNameWrapper(val functionName: String, val formulaIndex: Int)
        : AbstractWorkingElement() {
        override val priority: OperatorPriority get() {
            return OperatorPriority.FunctionName
        }
        override val operatorPosition: OperatorPosition get() {
            return OperatorPosition.Prefix
        }

        override fun getChrIdxAtFormula(isAfterNode: Boolean): Int {
            return if (isAfterNode) {
                // The end position is the name's start plus its length.
                this.formulaIndex + this.functionName.length
            } else {
                this.formulaIndex
            }
        }

        override fun toString(): String {
            return functionName + "(...)"
        }
    }//class

    /** 包装已结合好的表达式 */
    private open class ExprWrapper(final override val expr: IExpr) : AbstractWorkingElement() {
        /**
         * Also writes the given index onto the node, so later errors point at the start of the
         * combined expression.
         */
        constructor(expr: AbstractExpr, chrIdxAtFormula: Int) : this(expr) {
            expr.charIndexAtFormula = chrIdxAtFormula
        }

        /**
         * Atom marks a finished operand for every level check.
         */
        override val priority: OperatorPriority get() {
            return OperatorPriority.Atom
        }
        /**
         * A null position means tryToCompositeAhead collects it as an operand and never reduces it
         * as an operator.
         */
        override val operatorPosition: OperatorPosition? get() {
            return null
        }

        override fun getChrIdxAtFormula(isAfterNode: Boolean): Int {
            // Only the start is known for a combined node, so asking for its end throws.
            if (isAfterNode) {
                throw RuntimeException("Unsupported")
            } else {
                return this.expr.charIndexAtFormula
            }
        }

        override fun toString(): String {
            return expr.encode()
        }
    }

    /**
     * Var priority lets a following "(" turn it into a function name from its encoded text, and
     * lets pushValue reject an operand right after it.
     */
    private class RefOtherExprWrapper(expr: AbstractExpr) : ExprWrapper(expr) {
        override val priority: OperatorPriority get() {
            return OperatorPriority.Var
        }
    }

    /**
     * Both helpers build a ParserException from a type code and a position; the after-node form
     * points just past the node and is used when its following operand is missing.
     */
    companion object {
        private fun createException(type: Int, node: AbstractWorkingElement): ParserException {
            val charIdx = node.chrIdxAtFormula
            return ParserException(type, charIdx)
        }
        private fun createExceptionAfterNode(type: Int, node: AbstractWorkingElement): ParserException {
            // Throws for an ExprWrapper, which cannot report an end position.
            val charIdx = node.getChrIdxAtFormula(true)
            return ParserException(type, charIdx)
        }
    }
}
