/*
 * Holds the row list that one adapter instance displays.
 */
package com.zallevio.eatsters.common.fragments.meal_customization

class MealCustomizationModel(val items: List<MCData>)
