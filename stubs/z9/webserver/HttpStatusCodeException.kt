// Stand-in for the host's HttpStatusCodeException: an HTTP status that a call answered or must answer.
package z9.webserver

class HttpStatusCodeException(val statusCode: Int) : Exception("HTTP status $statusCode")
