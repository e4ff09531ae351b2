// Stand-in for the script runtime's error type (io.dcloud.uniapp), which no registry serves.
package io.dcloud.uniapp

/** An error handed back to the script side. */
interface IUniError {
    var errSubject: String
    var errCode: Number
    var errMsg: String
}

open class UniError : IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""
}
