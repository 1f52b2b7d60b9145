/*
 * Supplies the singleton Room database on the file scoop_pos.db, registered with MIGRATION_1_2
 * through MIGRATION_4_5, the order and outbox DAOs taken from it, and the singleton Preferences
 * DataStore.
 */
package com.talveto.pos.di;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.PreferenceDataStoreFactory;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.PreferenceDataStoreFile;
import androidx.room.Room;

import com.talveto.pos.data.local.AppDatabase;
import com.talveto.pos.data.local.dao.OrderDao;
import com.talveto.pos.data.local.dao.OutboxDao;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.qualifiers.ApplicationContext;
import dagger.hilt.components.SingletonComponent;

import java.util.Collections;

import javax.inject.Singleton;

/**
 * The database and the settings store. Written in Java so that Dagger, which runs on the Java
 * component after the Kotlin sources compile, makes its factories in the same pass.
 */
@Module
@InstallIn(SingletonComponent.class)
public final class DatabaseModule {
  /**
   * Only the static provider methods are used, so the module is never instantiated.
   */
  private DatabaseModule() {
  }

  @Provides
  @Singleton
  public static AppDatabase provideDatabase(@ApplicationContext Context context) {
    // No destructive fallback is set, so Room throws when it opens a database at a version that
    // none of these migrations covers.
    return Room.databaseBuilder(context, AppDatabase.class, "scoop_pos.db")
        .addMigrations(AppDatabase.Companion.getMIGRATION_1_2(), AppDatabase.Companion.getMIGRATION_2_3(),
            AppDatabase.Companion.getMIGRATION_3_4(), AppDatabase.Companion.getMIGRATION_4_5())
        .build();
  }

  /**
   * Unscoped; each injection asks the same singleton database for its DAO.
   */
  @Provides
  public static OrderDao provideOrderDao(AppDatabase db) {
    return db.orderDao();
  }

  @Provides
  public static OutboxDao provideOutboxDao(AppDatabase db) {
    return db.outboxDao();
  }

  @Provides
  @Singleton
  public static DataStore<Preferences> provideDataStore(@ApplicationContext Context context) {
    // Singleton because DataStore allows one active instance per file. null means no corruption
    // handler and the empty list means no migrations; the file is pos_settings.preferences_pb in
    // the app's files directory.
    return PreferenceDataStoreFactory.INSTANCE.create(null, Collections.emptyList(),
        () -> PreferenceDataStoreFile.preferencesDataStoreFile(context, "pos_settings"));
  }
}
