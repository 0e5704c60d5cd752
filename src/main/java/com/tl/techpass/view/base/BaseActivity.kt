package com.tl.techpass.view.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Screens name their layout in getLayoutId(); it becomes the content view. */
abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
    }
}
