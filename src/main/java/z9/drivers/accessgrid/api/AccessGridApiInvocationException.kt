/*
 * Exception that wraps an underlying failure as its cause, optionally with a message.
 */
package z9.drivers.accessgrid.api

class AccessGridApiInvocationException : Exception {

    constructor(cause: Throwable) : super(cause)

    constructor(message: String, cause: Throwable) : super(message, cause)

}
