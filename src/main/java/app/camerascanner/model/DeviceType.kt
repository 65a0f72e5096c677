/*
 * Enumerates estimated device kinds; sorting uses priority(), not this declaration order.
 */
package app.camerascanner.model

/** نوع تقديري للجهاز */
enum class DeviceType {
    ROUTER, HIKVISION, DAHUA, CAMERA, ACCESS_POINT, COMPUTER, WEB, PRINTER, MOBILE, GENERIC
}
