package com.example.danmaku.app.data.model

/** 创建支付订单的请求体（PaymentApiImpl 以 JSON 发送） */
class PaymentRequest

/** 支付订单接口的响应（PaymentApiImpl 由 JSON 解析） */
class PaymentResponse
