/*
 * Contract for anything that can supply the current License.
 */
package app.license

import app.license.model.License

interface LicenseHolder {

    fun getLicense(): License

}
