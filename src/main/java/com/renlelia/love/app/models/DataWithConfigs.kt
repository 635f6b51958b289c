/*
 * Response payload whose configs JSON field maps onto ConfigData.
 */
package com.renlelia.love.app.models

import com.alibaba.fastjson2.annotation.JSONField

data class DataWithConfigs(
  @JSONField(name = "configs")
  val configs: ConfigData
) {
}
