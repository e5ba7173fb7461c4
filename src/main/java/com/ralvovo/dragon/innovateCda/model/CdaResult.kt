package com.ralvovo.dragon.innovateCda.model

/** How the flow ended: code 200 is success; codeMessage is a string id, 0 for none. */
class CdaResult(val code: Int, val codeMessage: Int)
