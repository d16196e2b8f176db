/*
 * Singleton object that supplies the default dependency implementations inherited from
 * IDependencyProvider.
 */
package com.zallevio.eatsters.common

object DependencyProvider : IDependencyProvider
