package com.network.response

class BaseResponse<T>(var code: Int = 0, var msg: String? = null, var data: T? = null)

/** The home page's column config. */
class ColumnConfig(var cols: List<Column>? = null)

class Column(var id: String? = null, var name: String? = null)
