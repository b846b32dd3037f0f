package ru.melvabex.kassa.util;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Проверяет каталог сборок на сервере и, если этой точке назначена версия,
 * отличная от установленной, скачивает её в update/roznica-kkm.jar.new;
 * она применяется при следующем перезапуске.
 *
 * Точка обновления — свойство -Dapp.update.point=<имя-точки>, иначе имя
 * компьютера (COMPUTERNAME), иначе имя хоста. По update.json точке может быть
 * назначена версия выше или ниже текущей. Если файл не назначает точке ничего,
 * действует общая версия default, а если не назначено и её, берётся самая
 * новая сборка каталога.
 *
 * Ошибки (нет сети, недоступен сервер) не пробрасываются.
 */
@Slf4j
public final class Updater {

	private static final String DEFAULT_BASE_URL = "https://files.update-server.example/";
	private static final String JAR_PREFIX = "roznica-kkm-";
	private static final String LOCAL_JAR = "roznica-kkm.jar";

	/** Учётные данные каталога; пусто — без авторизации. */
	private static final String USER = "";
	private static final String PASS = "";

	private static final String UPDATE_DIR = "update";
	private static final String MANIFEST = "update.json";

	/**
	 * Системное свойство с именем точки; без него берётся имя компьютера.
	 */
	private static final String POINT_PROP = "app.update.point";

	/**
	 * Системное свойство с адресом каталога сборок (с «/» на конце).
	 */
	private static final String URL_PROP = "app.update.url";

	private static final Pattern VERSION_FILE =
			Pattern.compile(Pattern.quote(JAR_PREFIX) + "(\\d+(?:\\.\\d+)*)\\.jar");
	private static final Pattern VERSION_ONLY = Pattern.compile("\\d+(?:\\.\\d+)*");

	private Updater() {
	}

	/**
	 * Если присвоена версия, отличная от установленной,
	 * скачивает её в update/roznica-kkm.jar.new и возвращает {@code true}.
	 *
	 * @param currentVersion установленная версия
	 */
	public static boolean checkAndDownload(String currentVersion) {
		String current = normalize(currentVersion);
		if (current == null) {
			log.warn("[update] Cannot determine current application version ('{}'), check skipped.", currentVersion);
			return false;
		}

		try {
			Path updateDir = currentDir().resolve(UPDATE_DIR);
			Files.createDirectories(updateDir);
			Path staging = updateDir.resolve(LOCAL_JAR + ".new");
			Path stagedVerFile = updateDir.resolve("staged.version");

			HttpClient client = HttpClient.newBuilder()
					.followRedirects(HttpClient.Redirect.NORMAL)
					.connectTimeout(Duration.ofSeconds(10))
					.build();
			String point = pointName();

			String manifest = fetchText(client, baseUrl() + MANIFEST);
			boolean byManifest = manifest != null;
			String target = byManifest ? targetVersionFor(manifest, point) : null;

			if (target == null) {
				// update.json нет либо он не назначает версию ни точке, ни по умолчанию
				if (byManifest) {
					log.warn("[update] Manifest names neither point {} nor a default version, falling back to the newest build in the directory.", point);
					byManifest = false;
				}
				String listing = fetchText(client, baseUrl());
				if (listing == null) {
					log.warn("[update] Builds directory is not readable, skipping.");
					return false;
				}
				target = findLatestVersion(listing);
				if (target == null) {
					log.warn("[update] No files matching {}<version>.jar found on server.", JAR_PREFIX);
					return false;
				}
			}
			String wanted = versionToDownload(target, current, byManifest);
			if (wanted == null) {
				// назначенная ранее и скачанная сборка отменена
				Files.deleteIfExists(staging);
				Files.deleteIfExists(stagedVerFile);
				return false;
			}

			if (Files.exists(staging) && Files.exists(stagedVerFile)
					&& wanted.equals(Files.readString(stagedVerFile).trim())) {
				return false;
			}

			String url = baseUrl() + JAR_PREFIX + wanted + ".jar";
			if (compareVersions(wanted, current) < 0) {
				log.info("[update] Point {} is told to roll back from {} to {}. Downloading...", point, current, wanted);
			} else {
				log.info("[update] Version {} is assigned to point {} (current {}). Downloading...", wanted, point, current);
			}

			Path tmp = updateDir.resolve(LOCAL_JAR + ".download");
			HttpResponse<Path> get = client.send(request("GET", url).build(),
					HttpResponse.BodyHandlers.ofFile(tmp,
							StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE));

			if (get.statusCode() != 200) {
				Files.deleteIfExists(tmp);
				log.warn("[update] Failed to download {}: HTTP {}", url, get.statusCode());
				return false;
			}

			// Если рядом со сборкой лежит файл .sha256, загрузка сверяется с ним;
			// без него проверка пропускается
			String expected = fetchChecksum(client, url);
			if (expected != null) {
				String actual = sha256(tmp);
				if (!expected.equalsIgnoreCase(actual)) {
					Files.deleteIfExists(tmp);
					log.error("[update] Checksum mismatch for {} (expected {}, got {}). Download discarded.",
							url, expected, actual);
					return false;
				}
				log.info("[update] Checksum OK for version {}.", wanted);
			} else {
				log.debug("[update] No checksum file for {}, verification skipped.", url);
			}

			Files.move(tmp, staging, StandardCopyOption.REPLACE_EXISTING);
			Files.writeString(stagedVerFile, wanted);
			log.info("[update] Version {} downloaded. Will be applied on next restart.", wanted);
			return true;
		} catch (Exception e) {
			// Не пробрасываем: ошибка обновления только записывается в лог
			log.warn("[update] Update check failed: {}: {}", e.getClass().getSimpleName(), e.getMessage());
			log.debug("[update] Update check error details", e);
			return false;
		}
	}

	/**
	 * Контрольная сумма сборки из файла {@code <url>.sha256} на сервере;
	 * {@code null} — файла нет или он пуст.
	 */
	private static String fetchChecksum(HttpClient client, String jarUrl) {
		String body = fetchText(client, jarUrl + ".sha256");
		if (body == null || body.isEmpty()) {
			return null;
		}
		// sha256sum отдаёт «<хеш>  <имя-файла>», нам нужно поле до пробела
		return body.split("\\s+")[0];
	}

	/** Запрос, вернувший тело, либо {@code null} — при любой ошибке или коде не 200. */
	private static String fetchText(HttpClient client, String url) {
		try {
			HttpResponse<String> r = client.send(request("GET", url).build(),
					HttpResponse.BodyHandlers.ofString());
			if (r.statusCode() != 200) {
				log.debug("[update] {} responded {}", url, r.statusCode());
				return null;
			}
			return r.body().trim();
		} catch (Exception e) {
			log.debug("[update] Request to {} failed", url, e);
			return null;
		}
	}

	/** Адрес каталога сборок: свойство app.update.url, иначе адрес по умолчанию. */
	static String baseUrl() {
		return System.getProperty(URL_PROP, DEFAULT_BASE_URL);
	}

	/**
	 * Имя этой точки: свойство app.update.point, иначе переменная COMPUTERNAME,
	 * иначе имя хоста.
	 */
	static String pointName() {
		String configured = System.getProperty(POINT_PROP);
		if (configured != null && !configured.isBlank()) {
			return configured.trim();
		}
		String computerName = System.getenv("COMPUTERNAME");
		if (computerName != null && !computerName.isBlank()) {
			return computerName.trim();
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			// пустое имя: действует общая версия default
			log.debug("[update] Host name is not available", e);
			return "";
		}
	}

	/**
	 * Версия из update.json, считающаяся назначением этой точки: поверх общей,
	 * заданной ключом {@code default}, и вне зависимости от неё. null — ни самой
	 * точке, ни общей версии файл ничего не назначает.
	 *
	 * <p>Файл разбирается регулярным выражением, а не json-библиотекой.
	 */
	static String targetVersionFor(String manifestBody, String point) {
		if (manifestBody == null) {
			return null;
		}
		String forPoint = point == null || point.isBlank()
				? null
				: versionByKey(manifestBody, point);
		return forPoint != null ? forPoint : versionByKey(manifestBody, "default");
	}

	private static String versionByKey(String manifestBody, String key) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"(\\d+(?:\\.\\d+)*)\"")
				.matcher(manifestBody);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Решает, какую версию качать.
	 *
	 * <p>Версия из update.json ставится в обе стороны — и выше, и ниже текущей.
	 * Самая новая сборка каталога ставится, только если она новее текущей.
	 *
	 * @return версия для закачки, либо null, если качать нечего
	 */
	static String versionToDownload(String target, String current, boolean byManifest) {
		if (target == null || target.equals(current)) {
			return null;
		}
		return byManifest || compareVersions(target, current) > 0 ? target : null;
	}

	/** SHA-256 файла в шестнадцатеричном виде. */
	private static String sha256(Path file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		try (InputStream in = Files.newInputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		}
		return HexFormat.of().formatHex(md.digest());
	}

	/**
	 * Из html-листинга каталога сборок берёт самую высокую версию
	 * (по имени файла вида {@code <prefix><version>.jar}).
	 */
	static String findLatestVersion(String listingBody) {
		String best = null;
		Matcher m = VERSION_FILE.matcher(listingBody);
		while (m.find()) {
			String v = m.group(1);
			if (best == null || compareVersions(v, best) > 0) {
				best = v;
			}
		}
		return best;
	}

	/** Извлекает первую числовую версию вида 1.2.3 из строки. */
	static String normalize(String raw) {
		if (raw == null) return null;
		Matcher m = VERSION_ONLY.matcher(raw);
		return m.find() ? m.group() : null;
	}

	/** Сравнивает dotted-версии компонента за компонентом: {@code -1 / 0 / 1}. */
	static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		int len = Math.max(pa.length, pb.length);
		for (int i = 0; i < len; i++) {
			int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
			int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
			if (x != y) {
				return Integer.compare(x, y);
			}
		}
		return 0;
	}

	private static HttpRequest.Builder request(String method, String url) {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofMinutes(5))
				.header("Accept", "text/html,application/json")
				.method(method, HttpRequest.BodyPublishers.noBody());
		if (!USER.isEmpty()) {
			String cred = Base64.getEncoder().encodeToString((USER + ":" + PASS).getBytes());
			b.header("Authorization", "Basic " + cred);
		}
		return b;
	}

	/** Текущая рабочая директория (user.dir). */
	private static Path currentDir() {
		return Paths.get(System.getProperty("user.dir")).toAbsolutePath();
	}
}
