package com.renlelia.love.app.models

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the current input field type as a StateFlow that starts at 0; updateInputType replaces it,
 * and collectors see only the read-only view.
 */
class KeyboardViewModel : ViewModel() {
  // 存储当前输入框类型的状态
  private val _inputTypeState = MutableStateFlow(0)
  val inputTypeState: StateFlow<Int> = _inputTypeState
  
  // 更新输入框类型
  fun updateInputType(newType: Int) {
    _inputTypeState.update { newType }
  }
}
