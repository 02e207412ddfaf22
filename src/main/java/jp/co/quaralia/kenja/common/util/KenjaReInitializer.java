/*
 * Keeps a static registry of callbacks, each paired with the class that registered it, and replays
 * them for one category. add puts each callback into a shared insertion-ordered map, and runAll
 * runs them in reverse order of registration, so the most recently added runs first.
 */
package jp.co.quaralia.kenja.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import jp.co.quaralia.kenja.common.lang.enums.MyEnum;

import org.apache.commons.collections.map.LinkedMap;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class KenjaReInitializer {
	private KenjaReInitializer() {}

	private static final Log log = LogFactory.getLog(KenjaReInitializer.class);
	private static final Map RUNNABLES
			= new LinkedMap();

	public static interface CategorizedRunnable {
		public void run(MyEnum.Category enm);
	}


	/**
	 * 再初期化可能なクラスを登録します。
	 */
	public static void add(Class clazz, CategorizedRunnable runnable) {
		if (clazz == null) {
			throw new IllegalArgumentException("The class must not be null");
		}
		// The runnable is the key, so adding the same runnable again keeps one entry, now mapped
		// to the newer class.
		RUNNABLES.put(runnable, clazz);
		if (log.isDebugEnabled()) {
			log.debug("RUNNABLES.size=" 
					+RUNNABLES.size()
					+"/"
					+ClassUtils.getShortClassName(clazz)
				);
		}
	}

	/**
	 * <pre>
	 * 登録された全てのCategorizedRunnableに対して、登録と逆の順序でrun(MyEnum.Category)を実行します。
	 * </pre>
	 */
	public static void runAll(MyEnum.Category category) {
		log.debug("RUNNABLES. start...size="+RUNNABLES.size());
		ArrayList keysList = null;
		try {
			// Works on a copy of the keys, so a runnable that calls add during the loop does not
			// disturb this pass.
			keysList = new ArrayList(RUNNABLES.keySet());
			Collections.reverse(keysList);
			for (int i=0; i<keysList.size(); i++) {
				Object key = keysList.get(i);
				Object value = RUNNABLES.get(key);
				// Skips entries whose key is not a runnable, such as one added with a null
				// runnable.
				if ((key instanceof CategorizedRunnable) && (value instanceof Class)) {
					((CategorizedRunnable)key).run(category);

					if (log.isDebugEnabled()) {
						log.debug("    run " 
								+(i+1)
								+","
								+ClassUtils.getShortClassName((Class)value)
							);
					}
				}
			}
		}
		finally {
			log.debug("RUNNABLES. end");
			if (null != keysList) {
				keysList.clear();
			}

			// Sits in finally, so the list is cleared and garbage collection requested even when a
			// runnable throws.
			System.gc();
		}
	}
}
