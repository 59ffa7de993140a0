/*
 * Holds two HTTP header name constants shared across this package.
 */
package z9.drivers.accessgrid.api

const val HEADER_ACCT_ID = "X-ACCT-ID"

const val HEADER_PAYLOAD_SIG = "X-PAYLOAD-SIG"
