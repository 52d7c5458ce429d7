/*
 * Registers the presenters as singletons, so every resolution returns the same object and any
 * state it holds lasts the app's lifetime. Each get<T>() needs a definition of T in a loaded
 * module, or Koin throws when the presenter is first requested.
 */
package com.ixsaren.android.koin

import com.ixsaren.android.api.IxsarenApiRepository
import com.ixsaren.android.api.StackSportsApiRepository
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.ui.broadcast.BroadcastPresenter
import com.ixsaren.android.ui.events.CreateEventPresenter
import com.ixsaren.android.ui.login.LoginPresenter
import org.koin.core.module.Module
import org.koin.dsl.module

object PresenterModule {

    fun getModule(): Module =
        module {
            // Only this presenter also depends on StackSportsApiRepository.
            single { LoginPresenter(get<Datastore>(), get<IxsarenApiRepository>(), get<StackSportsApiRepository>()) }
            single { BroadcastPresenter(get<IxsarenApiRepository>(), get<Datastore>()) }
            single { CreateEventPresenter(get<IxsarenApiRepository>(), get<Datastore>()) }
        }
}
