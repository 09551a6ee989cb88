/*
 * Keeps the on-disk layout of config data for one product and process: a root folder, a subfolder
 * per match-condition set (named from a hash of the conditions), and database, preference and file
 * names tied to that subfolder. buildConfigPath turns a config id and version into a database,
 * file, directory or temp path, and a PreferenceStore holds versions and flags per id.
 * migrateLegacyDirs must run before anything reads conditionDires (filesDir, tempDir), since it
 * sets that field and may switch every name to the fallback conditions' folder and store. The scan
 * methods keep only the newest version per id and delete older copies, and cleanOtherConditions
 * removes folders, databases and preference files that belong to other conditions.
 */
package com.heytap.nearx.tangramconfig.task

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.ConfigEnvironment
import com.heytap.nearx.tangramconfig.api.ConfigPathBuilder
import com.heytap.nearx.tangramconfig.bean.ConfigCacheEntry
import com.heytap.nearx.tangramconfig.model.MatchConditions
import com.heytap.nearx.tangramconfig.util.LogUtil
import com.heytap.nearx.tangramconfig.util.ProcessNames
import com.heytap.nearx.tangramconfig.util.hashText
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class ConfigFileManager(
    private val context: Context,
    env: ConfigEnvironment,
    val productId: String,
    configRootDir: String,
    private val sourceConfig: MatchConditions?,
    private val logger: Logger?,
    val isDebug: Boolean,
    processName: String,
    private val fallbackConfig: MatchConditions?
) : ConfigPathBuilder {

    companion object {
        private val configNamePattern = Regex("^TCG_Nearx_[A-Za-z0-9_-]+@\\d+$")
    }

    /**
     * A var because migrateLegacyDirs can replace it with secondaryName. A null sourceConfig still
     * gives a name, because the safe call puts "null" into the template.
     */
    private var primaryName: String = "TCG_Nearx${sourceConfig?.toString()?.hashText()}"

    private var configDirName: String
    private val secondaryName: String = "TCG_Nearx${fallbackConfig?.toString()?.hashText()}"

    /**
     * Set only by migrateLegacyDirs, so reading filesDir or tempDir before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var conditionDires: File
    private var databasePrefix: String
    var sharePreferenceKey: String
        private set

    private var prefs: PreferenceStore

    val configSource
        get() = sourceConfig

    var lastVersion = -1
    fun getProductVersion() = prefs.getInt("ProductVersion", 0)
    fun getConditionsDimen() = prefs.getInt("ConditionsDimen", 0)

    private var compatibleDone = false

    /**
     * Uses configRootDir/configDirName when that folder exists or can be created, and otherwise
     * falls back to the app-private directory from Context.getDir. An empty configRootDir goes
     * straight to getDir.
     */
    private val configDirLazy = lazy {
        if (configRootDir.isNotEmpty()) {
            val configFileDir = File("$configRootDir${File.separator}$configDirName")
            if (configFileDir.exists() || configFileDir.mkdirs()) {
                configFileDir
            } else {
                log("create Dir[$configFileDir] failed.., use Default Dir")
                log("create 000 configDirName : $configDirName")
                context.getDir(configDirName, Context.MODE_PRIVATE)
            }
        } else {
            context.getDir(configDirName, Context.MODE_PRIVATE)
        }
    }
    private val configDir by configDirLazy

    /**
     * Created on first access with mkdir rather than mkdirs, which works because resolving
     * configDir has already made the parent.
     */
    private val primaryDirLazy = lazy {
        log("create condition dir : $configDir${File.separator}$primaryName")
        File("$configDir${File.separator}$primaryName").apply {
            if (!exists()) mkdir()
        }
    }
    private val primaryDir by primaryDirLazy

    private val secondaryDirLazy = lazy {
        log("create condition dir : $configDir${File.separator}$secondaryName")
        File("$configDir${File.separator}$secondaryName").apply {
            if (!exists()) mkdir()
        }
    }
    private val secondaryDir by secondaryDirLazy

    /**
     * Resolved once, from whatever conditionDires holds on first access, and a later change to
     * conditionDires does not move it.
     */
    private val filesDirLazy = lazy {
        log("create fileConfigDir : $conditionDires${File.separator}files")
        File("$conditionDires${File.separator}files").apply {
            if (!exists()) mkdir()
        }
    }
    private val filesDir by filesDirLazy

    private val tempDirLazy = lazy {
        File("$conditionDires${File.separator}temp").apply {
            if (!exists()) mkdirs()
        }
    }
    /**
     * Unlike filesDir, this is rebuilt on every access, so it always follows the current
     * conditionDires.
     */
    private val tempDir
        get() = File("$conditionDires${File.separator}temp").apply {
            if (!exists()) mkdirs()
        }

    init {
        val processNameIn = if (processName.isNotEmpty()) processName else ProcessNames.currentProcessName(context)

        // For example, productId "p1", process "app" and a test environment give
        // "TCG_p1_app_test".
        configDirName = "TCG_${productId}_$processNameIn${if (env.isTest()) "_test" else ""}"

        // Both names embed primaryName, so migrateLegacyDirs rebuilds them in the same way when it
        // switches to the fallback folder.
        databasePrefix = "TCG_Nearx_${configDirName}_${primaryName}_"
        sharePreferenceKey = "TCG@Nearx_${configDirName.hashText()}_$primaryName"

        log("create configDirName : $configDirName")
        log("create databasePrefix : $databasePrefix")
        log("create sharePreferenceKey : $sharePreferenceKey")

        prefs = PreferenceStore(context, sharePreferenceKey)
    }

    // type 1: database, 2: file, 3: directory, any other: temp file
    override fun buildConfigPath(
        configId: String,
        version: Int,
        type: Int,
        endfix : String
    ): String {
        // With configId "a" and version 3, type 2 gives "<filesDir>/TCG_Nearx_a@3", and type 1
        // gives the database path for databasePrefix + "a@3". Any other type adds a random UUID
        // and endfix, so each temp path is unique.
        val fileName = "$configId@$version"
        return if (type == 1) {
            context.getDatabasePath(databasePrefix + fileName).absolutePath
        } else {
            buildString {
                when (type) {
                    3 -> append("${filesDir}${File.separator}${File.separator}TCG_Nearx_$fileName")
                    2 -> append("$filesDir${File.separator}TCG_Nearx_$fileName")
                    else -> append("$tempDir${File.separator}TCG_Nearx_${fileName}_${UUID.randomUUID()}_$endfix")
                }
            }
        }
    }

    /**
     * Removes every stored version of configId, not only the one in configFile: for databases, any
     * name matching the prefix with a numeric version, and for files, every sibling named
     * TCG_Nearx_<id>@<n>.
     */
    fun clearOldConfigs(configId: String, type: Int, configFile: File) {
        if (type == 1) {
            // Delete DataBase Files
            context.databaseList()
                .filter { it.matches(Regex("^$databasePrefix$configId@\\d+$")) }
                .forEach {
                    context.deleteDatabase(it)
                    log("delete old data source($type): $it")
                }
        } else {
            configFile.parentFile?.listFiles { file, name ->
                matchesConfigId(configId, file, name)
            }?.forEach {
                deleteRecursively(it)
                log("delete old data source($type): $it")
            }
        }
        // Dropping both keys makes getConfigVersion and getMaxVersion return their defaults for
        // this id afterwards.
        prefs.remove(configId)
        prefs.remove("max_$configId")
    }

    /**
     * The Int.MIN_VALUE default lets callers tell "never stored" apart from any real version.
     */
    fun getConfigVersion(configId: String, default: Int = Int.MIN_VALUE): Int {
        return prefs.getInt(configId, default)
    }

    fun getMaxVersion(configId: String, default: Int = Int.MIN_VALUE): Int {
        return prefs.getInt("max_$configId", default)
    }

    fun saveMaxVersion(configId: String, version: Int) {
        prefs.putInt("max_$configId", version)
    }

    fun saveConfigVersion(configId: String, version: Int) {
        prefs.putInt(configId, version)
    }

    fun saveProductVersion(version: Int) {
        prefs.putInt("ProductVersion", version)
        log("update product version. {ProductVersion -> $version}", "DataSource")
    }

    fun setConfigFlag(configId: String, version: Int) {
        // The key joins id and version, for example "a_3", so each version has its own flag.
        prefs.putBoolean("${configId}_${version}",true)
    }

    fun getConfigFlag(configId: String, version: Int): Boolean {
        return prefs.getBoolean("${configId}_${version}",false)
    }

    fun migrateLegacyDirs(): Boolean {
        // Runs its checks once per instance, and later calls return true without touching
        // anything.
        if(compatibleDone) {
            log("needCompatibles needn't do it again !")
            return true
        }

        compatibleDone = true

        val file =   File("$primaryDir${File.separator}files")
        conditionDires = primaryDir
        val backupFile = File("$secondaryDir${File.separator}files")

        // Scanning never returns null, so this keeps the primary folder unless its files folder is
        // missing and the secondary one exists. Note that each scan also deletes older duplicate
        // versions in the folder it reads.
        if((file.exists() && scanCachedConfigs(file) != null) || ( !backupFile.exists() || scanCachedConfigs(backupFile) == null)) {
            conditionDires = primaryDir
            return false
        }

        LogUtil.log("DirConfig", "ready to use compatible config and direction !")

        // Every name derived from primaryName is rebuilt and prefs is reopened, so versions and
        // flags are read from the fallback store from now on.
        primaryName = secondaryName
        conditionDires = secondaryDir
        databasePrefix = "TCG_Nearx_${configDirName}_${primaryName}_"
        sharePreferenceKey = "TCG@Nearx_${configDirName.hashText()}_$primaryName"

        prefs = PreferenceStore(context, sharePreferenceKey)

        return true
    }

    /**
     * Files in filesDir are merged first and databases after, so an id present both as a file and
     * as a database ends with only its higher version kept. A newer entry is inserted at index 0
     * and the older one stays in the list, so the final filter keeps the first and newest entry
     * per id.
     */
    fun scanFileConfigs(): List<ConfigCacheEntry> {
        val configs = CopyOnWriteArrayList<ConfigCacheEntry>()

        filesDir.listFiles { pathname -> isTcgDirEntry(pathname) }
            ?.forEach {
                log(">> local cached fileConfig is $it")
                mergeLocalConfig(
                    if (it.isFile) 2 else 3,
                    configs, it
                )
            }

        context.databaseList()
            .filter { it.matches(Regex("^$databasePrefix\\S+@\\d+$")) }
            .forEach {
                mergeLocalConfig(1, configs, File(it))
            }

        val seen = HashSet<String>()
        return configs.filter { seen.add(it.configId) }
    }

    /**
     * Works like scanFileConfigs over the given folder, and passes that folder down so older
     * duplicates are deleted there rather than in filesDir.
     */
    fun scanCachedConfigs(fileConfigDir: File): List<ConfigCacheEntry> {
        val configs = CopyOnWriteArrayList<ConfigCacheEntry>()

        fileConfigDir.listFiles { pathname -> isTcgFile(pathname) }
            ?.forEach {
                log(">> local cached fileConfig is $it")
                mergeLocalConfig(
                    if (it.isFile) 2 else 3,
                    configs, it, fileConfigDir
                )
            }

        context.databaseList()
            .filter { it.matches(Regex("^$databasePrefix\\S+@\\d+$")) }
            .forEach {
                mergeLocalConfig(1, configs, File(it), fileConfigDir)
            }

        val seen = HashSet<String>()
        return configs.filter { seen.add(it.configId) }
    }

    /**
     * Cuts the prefix off by length and splits on "@": "TCG_Nearx_a@3" gives ("a", 3). A version
     * that is not a number becomes 0.
     */
    private fun parseConfigFile(type: Int, file: File): Pair<String, Int> {
        val confFullName = file.name.substring(
            if (type == 2 || type == 3) {
                "TCG_Nearx_"
            } else {
                databasePrefix
            }.length
        )
        val confPair = confFullName.split("@")
        return confPair.first() to (confPair.last().toIntOrNull() ?: 0)
    }

    private fun matchesConfigId(
        configId: String,
        file: File,
        name: String
    ) = name.matches(Regex("^TCG_Nearx_$configId@\\d+$"))

    /**
     * Keeps one entry per id in the list. For example, with a@1 already listed, a@3 deletes a@1's
     * source and puts a@3 in front, while a@2 arriving after a@3 deletes a@2 itself.
     */
    private fun mergeLocalConfig(
        type: Int,
        list: MutableList<ConfigCacheEntry>,
        file: File,
        dir: File = filesDir
    ) {
        val pair = parseConfigFile(type, file)
        val configId = pair.first
        val confVersion = pair.second

        // find returns the front-most match, which is the newest version added so far.
        val cachedConfig = list.find {
            it.configId == configId
        }
        if (cachedConfig == null) {
            list.add(
                ConfigCacheEntry(
                    configId,
                    type,
                    confVersion,
                    0,
                    null
                )
            )
        } else {
            if (cachedConfig.version < confVersion) {
                // A file or directory lies in the folder scanned, which during a migration is not
                // filesDir (reading filesDir then would also fix it to the old folder).
                val oldFile = if (cachedConfig.type == 1) File(
                    buildConfigPath(
                        configId,
                        cachedConfig.version,
                        cachedConfig.type
                    )
                ) else File(dir, "TCG_Nearx_$configId@${cachedConfig.version}")
                deleteConfigSource(cachedConfig.type, oldFile)
                log("delete old data source(${cachedConfig.type}): $oldFile")
                list.add(
                    0,
                    ConfigCacheEntry(
                        configId,
                        type,
                        confVersion,
                        0,
                        null
                    )
                )
            } else {
                // An equal or lower version loses, and the file just found is removed instead.
                log("delete old data source($type): $cachedConfig")
                deleteConfigSource(type, file)
            }
        }
    }

    /**
     * Keeps only what belongs to the current primaryName, so calling this after migrateLegacyDirs
     * has switched to the fallback folder keeps that folder and removes the other one.
     */
    fun cleanOtherConditions() {
        val configDirs = configDir.listFiles()
            .filter { it.name.startsWith("TCG_Nearx") && it.name != primaryName }
        configDirs.forEach {
            log("delete other conditions file source: $it")
            deleteRecursively(it)
        }

        context.databaseList()
            .filter {
                // Matches databases of this product and process under any condition hash, then
                // excludes those under the current databasePrefix.
                it.matches(Regex("TCG_Nearx_${configDirName}_\\S+@\\d+$")) &&
                        !it.matches(Regex("^$databasePrefix\\S+@\\d+$"))
            }.forEach {
                log("delete other conditions data source: $it")
                context.deleteDatabase(it)
            }

        // Preference files whose names carry this configDirName hash but differ from the current
        // key belong to other conditions.
        val dirFile = prefs.prefsDir()
        val sharePrefFiles = dirFile?.listFiles { it, name ->
            it.isOwnSharedPref(it, name)
        }

        sharePrefFiles?.forEach {
            log("delete other conditions sharedPreference: $it")
            prefs.deletePrefs(context, it.nameWithoutExtension)
            it.delete()
        }
    }

    private fun File.isOwnSharedPref(prefDir: File, fileName: String) =
        fileName.startsWith("TCG@Nearx_${configDirName.hashText()}_") && fileName != "$sharePreferenceKey.xml"

    private fun deleteConfigSource(type: Int, file: File) {
        // Databases are removed through Context by file name, and everything else is removed from
        // disk.
        if (type == 1) {
            context.deleteDatabase(file.name)
        } else {
            deleteRecursively(file)
        }
    }

    private fun deleteRecursively(dir: File) {
        // Children go first because File.delete fails on a non-empty directory.
        if (dir.isDirectory) {
            dir.listFiles()?.forEach {
                deleteRecursively(it)
            }
        }
        dir.delete()
    }

    private fun isTcgFile(file: File): Boolean {
        return file.name.startsWith("TCG_Nearx")
    }

    private fun isTcgDirEntry(file: File): Boolean {
        return file.name.startsWith("TCG_Nearx")
    }

    private fun log(message: String, tag: String = "DirData") {
        // Nothing is logged when no logger was given, and the tag defaults to "DirData".
        logger?.log(tag, message)
    }
}
