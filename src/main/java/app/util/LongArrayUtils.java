package app.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.arrays.ArrayUtils;

public abstract class LongArrayUtils {

	public static boolean arrayContains(String[] array, String find) {
		for(String item : array) {
			if(item.equals(find)) {
				return true;
			}
		}
		return false;
	}

	public static void copyToCollection(long[] ids, Collection collection){
		collection.clear();
		for(long id : ids){
			collection.add(id);
		}
	}

	public static long[] distinctLongs(long[] array){
		Long[] src = ArrayUtils.boxLongs(array);
		Set<Long> set = new HashSet<>(Arrays.asList(src));
		return ArrayUtils.unboxLongs(set.toArray(new Long[0]));
	}

	public static List partitionLongs(long[] longArray, int arraySize) {
		final int n = (int)Math.ceil((double)longArray.length / (double)arraySize);
		List partitions = new ArrayList(n);
		for (int l = 0; l < n; ++l) {
			partitions.add(Arrays.copyOfRange(longArray, l*arraySize, Math.min((l+1)*arraySize, longArray.length)));
		}
		return partitions;
	}

	public static long[] toLongArray(Collection collection){
		long[] array = new long[collection.size()];
		int index = 0;
		for(Object value : collection){
			array[index++] = (Long)value;
		}
		return array;
	}

	public static String[] toStringArray(long[] array){
		String[] stringArray = new String[array.length];
		int index = 0;
		for(long value : array){
			stringArray[index++] = Long.toString(value);
		}
		return stringArray;
	}

}
