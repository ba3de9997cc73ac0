package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfigTranslator;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File translations of the batcher. A translation is a chain of functions separated by '|', each
 * a name followed by "-option value" pairs (a value with blanks in double quotes), applied in turn:
 *   REPLACE -find X -replace Y [-to_line n]  replace text X by Y, in the first n lines only if given
 *   RENAME -name mask                        rename, the mask's {tokens} resolved by FileNameTokenResolver
 *   NEMCSV_TO_JSON                           NEM CSV (C, I and D rows) to JSON, to [name].json
 * The source file is never changed; the outputs are written to the output directory.
 */
public class pdrFileTranslationUtil
{
	private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationUtil.class);

	public static final String REPLACE = "REPLACE";
	public static final String RENAME = "RENAME";
	public static final String NEMCSV_TO_JSON = "NEMCSV_TO_JSON";

	/** The options each function takes, the required ones first */
	private static final Map<String, String[]> FUNCTION_OPTIONS = new HashMap<String, String[]>();
	/**
	 * How many of the leading FUNCTION_OPTIONS entries are required. For example, REPLACE 2 means
	 * -find and -replace are required and -to_line is optional.
	 */
	private static final Map<String, Integer> FUNCTION_REQUIRED = new HashMap<String, Integer>();
	static
	{
		FUNCTION_OPTIONS.put(REPLACE, new String[] {"find", "replace", "to_line"});
		FUNCTION_REQUIRED.put(REPLACE, 2);
		FUNCTION_OPTIONS.put(RENAME, new String[] {"name"});
		FUNCTION_REQUIRED.put(RENAME, 1);
		FUNCTION_OPTIONS.put(NEMCSV_TO_JSON, new String[0]);
		FUNCTION_REQUIRED.put(NEMCSV_TO_JSON, 0);
	}

	/** One parsed function of a chain */
	private static class Function
	{
		String Name;
		Map<String, String> Options = new HashMap<String, String>();
	}

	/**
	 * Checks a translation chain and returns it as it is to be applied. The data source, when
	 * given, only names where the translation comes from in the log.
	 */
	public static String resolveConfig(String theTranslation, String theDataSource) throws Exception
	{
		if (Util.isBlank(theTranslation))
			return null;
		// Parsed only to validate, so a bad chain fails when the thread configuration loads rather
		// than on the first file.
		parse(theTranslation);
		String spec = theTranslation.trim();
		Util_Logger.debug(logger, "Translation [" + spec + "]" + (Util.isBlank(theDataSource) ? "" : " for data source [" + theDataSource + "]"));
		return spec;
	}

	private static List<Function> parse(String theTranslation) throws Exception
	{
		List<Function> chain = new ArrayList<Function>();
		for (String part : Util.getColumns(theTranslation, '|'))
		{
			List<String> words = new ArrayList<String>();
			for (String word : Util.getColumns(part.trim(), ' '))
				if (!word.isEmpty())
					words.add(word);
			if (words.isEmpty())
				throw new Exception("Empty function in translation [" + theTranslation + "]");

			Function function = new Function();
			// Function and option names are case-insensitive; option values keep their case.
			function.Name = words.get(0).toUpperCase();
			String[] options = FUNCTION_OPTIONS.get(function.Name);
			if (options == null)
				throw new Exception("Unknown translation function [" + words.get(0) + "]");
			// The words after the name must come in "-option value" pairs. A repeated option keeps
			// its last value.
			for (int i = 1; i < words.size(); i += 2)
			{
				String option = words.get(i);
				if (!option.startsWith("-") || i + 1 >= words.size())
					throw new Exception("Expected -option value at [" + option + "] in translation function " + function.Name);
				option = option.substring(1).toLowerCase();
				if (!Arrays.asList(options).contains(option))
					throw new Exception("Unknown option -" + option + " of translation function " + function.Name);
				function.Options.put(option, words.get(i + 1));
			}
			// Only the first FUNCTION_REQUIRED entries are checked, so required options must stay
			// at the front of their array.
			for (int i = 0; i < FUNCTION_REQUIRED.get(function.Name); i++)
				if (!function.Options.containsKey(options[i]))
					throw new Exception("Missing option -" + options[i] + " of translation function " + function.Name);
			// Checked here so that a bad -to_line fails at load time instead of in
			// Integer.parseInt in apply.
			if (function.Options.containsKey("to_line") && !Util.isInteger(function.Options.get("to_line")))
				throw new Exception("Option -to_line of translation function " + function.Name + " must be an integer");
			chain.add(function);
		}
		return chain;
	}

	/**
	 * Applies the translation of theConfig to a local file and returns the files it produced in
	 * theOutputDir (the source file's directory, or the working directory, when null).
	 * theThreadId names the batcher thread in the log.
	 */
	public static List<fsFileInfo> transformSourceFile(fsFileInfo theSource, pdrBatcherHandlerConfigTranslator theConfig,
			String theOutputDir, int theThreadId) throws Exception
	{
		List<Function> chain = parse(theConfig.TranslationSpec);
		String outputDir = theOutputDir != null ? theOutputDir : Util.isBlank(theSource.getDirectory()) ? "." : theSource.getDirectory();

		// The work directory sits inside the output directory, so the final move stays on the same
		// file system. The finally block removes it even when a step fails.
		Path workDir = Files.createTempDirectory(new File(outputDir).toPath(), ".translate");
		List<fsFileInfo> outputs = new ArrayList<fsFileInfo>();
		try
		{
			// Each step reads the files of the previous one and writes its own into the work directory
			List<fsFileInfo> current = new ArrayList<fsFileInfo>();
			current.add(theSource);
			int step = 0;
			for (Function function : chain)
			{
				// A numbered subdirectory per step (1, 2, ...) stops a step's output from
				// overwriting the file it reads, since REPLACE keeps the file name.
				Path stepDir = Files.createDirectory(workDir.resolve(Integer.toString(++step)));
				List<fsFileInfo> next = new ArrayList<fsFileInfo>();
				for (fsFileInfo file : current)
				{
					Util_Logger.debug(logger, "Thread " + theThreadId + " applying " + function.Name + " to " + file.getFilename());
					// apply returns one file per input, so the chain ends with exactly one output
					// for the source file.
					next.add(apply(function, file, stepDir));
				}
				current = next;
			}
			for (fsFileInfo file : current)
			{
				File target = new File(outputDir, file.getFilename());
				// A file of the same name already in the output directory is overwritten.
				Files.move(new File(file.getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				fsFileInfo output = new fsFileInfo(target);
				output.setTransactionMetaData(theSource.getTransactionMetaData());
				outputs.add(output);
			}
		}
		finally
		{
			deleteTree(workDir.toFile());
		}
		return outputs;
	}

	/**
	 * Deletes depth first. A failed File.delete is ignored, so leftovers stay without an error.
	 */
	private static void deleteTree(File theFile)
	{
		File[] children = theFile.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		theFile.delete();
	}

	private static fsFileInfo apply(Function theFunction, fsFileInfo theFile, Path theDir) throws Exception
	{
		Path source = new File(theFile.getPath()).toPath();
		Path target;
		switch (theFunction.Name)
		{
			case REPLACE:
				target = theDir.resolve(theFile.getFilename());
				replace(source, target, theFunction.Options.get("find"), theFunction.Options.get("replace"),
						Integer.parseInt(Util.isBlank(theFunction.Options.get("to_line"), "-1")));
				break;
			case RENAME:
				String name = FileNameTokenResolver.process(theFunction.Options.get("name"), theFile);
				// The name must be a plain file name, so the copy stays inside the step directory.
				if (Util.isBlank(name) || name.contains("/") || name.contains("\\"))
					throw new Exception("Invalid file name [" + name + "] from RENAME of " + theFile.getFilename());
				target = theDir.resolve(name);
				Files.copy(source, target);
				break;
			// Only NEMCSV_TO_JSON reaches this branch, since parse rejects unknown names.
			default:
				target = theDir.resolve(theFile.getName() + ".json");
				nemCsvToJson(source, target);
				break;
		}
		fsFileInfo result = new fsFileInfo(target.toFile());
		// Tokens of later functions still see the original file's transaction details
		result.setTransactionMetaData(theFile.getTransactionMetaData());
		return result;
	}

	/**
	 * Text replacement, line endings kept. The bytes are read as ISO-8859-1 so that any file passes
	 * through unchanged apart from the replaced text.
	 */
	private static void replace(Path theSource, Path theTarget, String theFind, String theReplace, int theToLine) throws Exception
	{
		String content = new String(Files.readAllBytes(theSource), StandardCharsets.ISO_8859_1);
		StringBuilder result = new StringBuilder(content.length());
		int line = 0;
		// Splits after each \n and keeps it, so the pieces join back into the exact file and \r\n
		// survives. For example, "a\nb" gives "a\n" and "b".
		for (String text : content.split("(?<=\n)"))
		{
			line++;
			// -to_line 0 changes no line.
			result.append(theToLine < 0 || line <= theToLine ? text.replace(theFind, theReplace) : text);
		}
		Files.write(theTarget, result.toString().getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * NEM CSV to JSON: each I row names the columns of the D rows that follow it for its report
	 * (report type, sub type and version in columns 2 to 4). The JSON holds the first C row as
	 * "header" and the rows of each report under "[type]_[sub type]":
	 *   {"header":["NEMP.WORLD",...],"DISPATCH_PRICE":[{"SETTLEMENTDATE":"...",...}]}
	 */
	private static void nemCsvToJson(Path theSource, Path theTarget) throws Exception
	{
		JsonObject json = new JsonObject();
		Map<String, String[]> columns = new LinkedHashMap<String, String[]>();
		int lineNo = 0;
		try (BufferedReader reader = Files.newBufferedReader(theSource, StandardCharsets.ISO_8859_1))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				lineNo++;
				if (line.trim().isEmpty())
					continue;
				String[] fields = Util.getColumns(line, ',');
				String type = fields[0].trim().toUpperCase();
				if (lineNo == 1 && !type.equals("C"))
					throw new Exception("Invalid NEM CSV file " + theSource.getFileName() + ", it does not start with a C row");
				if (type.equals("C"))
				{
					// Only the first C row becomes the header; later C rows are accepted and
					// ignored.
					if (!json.has("header"))
					{
						JsonArray header = new JsonArray();
						for (int i = 1; i < fields.length; i++)
							header.add(fields[i]);
						json.add("header", header);
					}
				}
				else if ((type.equals("I") || type.equals("D")) && fields.length > 4)
				{
					// The JSON key leaves out the version. I,DISPATCH,PRICE,1 and
					// I,DISPATCH,PRICE,2 both fill DISPATCH_PRICE, each version with its own
					// column names.
					String report = fields[1] + "_" + fields[2];
					if (type.equals("I"))
					{
						columns.put(report + "_" + fields[3], fields);
						if (!json.has(report))
							json.add(report, new JsonArray());
					}
					else
					{
						String[] names = columns.get(report + "_" + fields[3]);
						if (names == null)
							throw new Exception("Invalid NEM CSV file " + theSource.getFileName() + ", D row at line " + lineNo + " has no I row");
						JsonObject row = new JsonObject();
						for (int i = 4; i < fields.length && i < names.length; i++)
							row.addProperty(names[i], fields[i]);
						json.getAsJsonArray(report).add(row);
					}
				}
				else
					throw new Exception("Invalid NEM CSV file " + theSource.getFileName() + ", unexpected row at line " + lineNo);
			}
		}
		// This holds only for a file with no lines at all; a file of blank lines produces {}.
		if (lineNo == 0)
			throw new Exception("Invalid NEM CSV file " + theSource.getFileName() + ", it is empty");
		// The output is written as UTF-8, although the input was read as ISO-8859-1.
		Files.write(theTarget, json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
