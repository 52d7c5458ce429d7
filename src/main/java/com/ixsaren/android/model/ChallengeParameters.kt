/*
 * Declares ChallengeParameters as an empty class with no fields or methods.
 */
package com.ixsaren.android.model

class ChallengeParameters
