/*
 * Declares an abstract SharedSqliteStatement subtype that RewardedAdLoader takes as its callback.
 */
package ads;

import adbase.SharedSqliteStatement;

public abstract class RewardedAdCallback extends SharedSqliteStatement {}
