package com.pritezo.wearkit.apis.model.weather

/**
 * Numeric fields default to 0, and code and codeN default to -1. Subclasses override some of them
 * through constructor parameters.
 */
open class WKWeatherBase {

    /** 湿度 */
    open var humidity: Int = 0
    open var quality: Int = 0
    /** 气压 */
    open var pressure: Int = 0
    /** 能见度 */
    open var visibility: Float = 0f
    /** 风向 */
    open var windAngle: Float = 0f
    /** 日出 */
    open var sunrise: Long = 0
    /** 日落 */
    open var sunset: Long = 0
    /** 紫外线强度 */
    open var ultraviolet: Int = 0
    /** 空气质量 */
    open var airQuality: Int = 0

    /** 风速 */
    open var windSpeed: Float = 0f

    /** 风力等级 */
    open var windScale: Int = 0   //风速的档位值

    /** 天气类型值 */
    var type: Int? = null

    /**
     * type and typeN are not open, so subclasses cannot override them.
     */
    var typeN: Int? = null

    /** 实况天气状况代码 */
    open var code: Int = -1
    /** 夜间实况天气状况代码 */
    open var codeN: Int = -1

}
