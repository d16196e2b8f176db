/*
 * Single app-wide object that exposes the default AppIDependencyProvider methods, such as
 * placesClient.
 */
package com.zallevio.eatsters

object DependencyProvider :  AppIDependencyProvider
{
}
