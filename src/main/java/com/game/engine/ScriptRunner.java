/*
 * Interprets line-based scripts stored in a ResourceArchive. Loading splits a script's text on
 * carriage returns, resolves -100 conditional skips at once, and queues the remaining lines. Each
 * step call then runs at most one queued line of the form code:arg,arg, honouring any wait count.
 * Negative codes are handled here (variables, waits, jumps, loading scripts and archives); other
 * codes go to the tile map and then the action handler. The variable list and action handler are
 * static, so every runner shares them.
 */
package com.game.engine;

import java.util.Vector;

import com.game.world.ScriptActionHandler;

public final class ScriptRunner
{
    /**
     * Declared variables as VarEntry objects; the list is cleared whenever a runner is
     * constructed.
     */
    private static Vector variables = new Vector();
    private static ScriptActionHandler actionHandler;
    private boolean mainLoaded;
    /**
     * Queue of loaded script lines; lineIndex points at the next one to run.
     */
    private Vector lines;
    // 1 running, 2 finished, 3 suspended
    private byte state;
    private int lineIndex;
    private String tag;
    private String[] args;
    private ResourceArchive archive;
    private Sprite context;
    /**
     * Number of step calls left to skip before the next line runs; set by setWait.
     */
    private int waitTicks;
    /**
     * Counts lines run since the last reset.
     */
    public int stepCount;
    /**
     * Queue size after the last load; zeroed whenever the queue is cleared.
     */
    public int lineCount;

    public ScriptRunner(ResourceArchive resourceArchive, int option, boolean touchEnabled)
    {
      this.lines = new Vector();
      this.tag = "m";

      this.context = null;
      this.waitTicks = 0;
      this.lines.removeAllElements();

      // Clearing the shared list drops variables declared by any earlier runner before ini.s
      // declares its own.
      variables.removeAllElements();
      // Only the init script comes from this archive. this.archive stays unset until setArchive or
      // a -6 command, and runScript reads it.
      loadScript(resourceArchive, "/ini.s");
      if (actionHandler == null)
        actionHandler = new ScriptActionHandler();
      // run the init script to completion
      while (true)
      {
        if (this.state == 2)
          break;
        step();
      }
      // Touch must already be declared by ini.s, because setVariable only updates an existing
      // entry.
      if (touchEnabled)
        setVariable("Touch", 1);
    }

    public final void loadMain(ResourceArchive resourceArchive) {
        loadScript(resourceArchive, "/main.s");
        this.mainLoaded = true;
    }


    public final void step()
    {
      if ((this.lines == null) && (this.mainLoaded))
        return;
      // The wait counter drops once per call and never goes below 0. After setWait(3) it is 30, so
      // 29 further calls pass idle and the 30th runs the next line.
      this.waitTicks -= 1;
      if (this.waitTicks < 0)
        this.waitTicks = 0;
      if ((this.state == 1) && (this.waitTicks == 0))
      {
        String line;
        if (this.lineIndex < this.lines.size())
        {
          this.stepCount += 1;

          // Text before the first colon is the code and the rest holds the comma-separated args.
          // For example, "-102:gold,5" gives code -102 with args gold and 5. A line with no colon
          // gets a single empty-string arg.
          int colon = (line = this.lines.elementAt(this.lineIndex++) + "").indexOf(":");
          int command = parseInt(colon < 0 ? line : line.substring(0, colon));
          this.args = split(colon < 0 ? "" : line.substring(colon + 1), ',');
          execCommand(command);
        }
        else
        {
          this.state = 2;
          this.lines.removeAllElements();
          this.lineCount = 0;
        }
      }
    }

    public final String[] getArgs()
    {
        return this.args;
    }

    /**
     * Appending one separator makes the last piece end like the others, so empty pieces are kept.
     * For example, "a,,b" gives a, an empty piece and b, and an empty string gives one empty
     * piece.
     */
    private static String[] split(String text, char separator)
    {
        int start = 0;
        Vector parts = new Vector();
        String source = text + separator;
        for (int i = 0; i < source.length(); i++)
        {
            i = source.indexOf(separator, i);
            if (source.charAt(i) != separator)
                continue;
            parts.addElement(source.substring(start, i));
            start = i;
            if (source.charAt(i) != separator)
                continue;
            start += 1;
        }
        String[] result = new String[parts.size()];
        for (int j = 0; j < parts.size(); j++)
        {
            result[j] = ((String)parts.elementAt(j));
        }
        return result;
    }

    /**
     * True once the queue is empty, which happens after finish, reset or the end of a script.
     */
    public final boolean isDone()
    {
        if (this.lines.size() < 1)
        {
            return true;
        }
        return false;
    }

    protected final ResourceArchive getArchive()
    {
        return this.archive;
    }

    /**
     * Matches names case-insensitively and updates only the first match; the name must already be
     * declared.
     */
    public static void setVariable(String name, int value)
    {
        int index = -1;
        for (int i = 0; i < variables.size(); i++) {
            if (((VarEntry)variables.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                index = i;
                break;
            }
        }
        ((VarEntry)variables.elementAt(index)).value = value;
    }

    public final void suspend()
    {
        this.state = 3;
    }

    /**
     * One unit equals ten step calls.
     */
    public final void setWait(int seconds)
    {
        this.waitTicks = (seconds * 10);
    }

    public final void run()
    {
        this.state = 1;
    }

    public final void setState(int state)
    {
        this.state = (byte)state;
    }

    /**
     * Leaves state untouched; loading sets it afterwards.
     */
    public final void reset()
    {
        this.lineCount = 0;
        this.lineIndex = 0;
        this.stepCount = 0;
        this.lines.removeAllElements();
    }

    /**
     * Paths missing from the given archive are ignored. A path ending in box keeps the current
     * queue and position and adds one -1000 line carrying the path, which step passes to the
     * default handler. Any other path clears the queue and appends the script's lines.
     */
    private void loadScript(ResourceArchive source, String path)
    {
        if ((path == null) || (!source.contains(path))) {
            return;
        }
        if (!path.endsWith("box"))
        {
            reset();
        }
        // The name between the slash and the first dot is parsed: numeric names give their value
        // and others -1. A non-negative value sets state 3, but insertLines then sets state 1 on
        // both branches.
        int scriptId = parseInt(path.substring(1, path.indexOf(".")));
        if (scriptId >= 0)
        {
            this.state = 3;
        }
        if ((!source.contains(path)) && ((source = Engine.mainCanvas.archive).contains(path))) {
            return;
        }
        String text = source.getString(path);
        if (path.endsWith("box"))
        {
            // The leading carriage return matters: insertLines skips the first piece, and this
            // text splits into an empty piece, the -1000 line and another empty piece.
            insertLines("\r-1000:" + path + "\r", 1);
            return;
        }
        insertLines(text, 0);
    }

    final void insertLines(String text, int mode)
    {
        String[] rawLines = split(text, '\r');
        int insertAt = this.lineIndex;

        // Starting at 1 ignores any text before the first carriage return. Blank pieces are
        // dropped and lines are trimmed.
        for (int i = 1; i < rawLines.length; i++) {
            if (rawLines[i].trim().length() > 0) {
                String line = rawLines[i].trim();
                String withColon = line + ":";
                int colon = withColon.indexOf(":");
                // Conditions are checked now, against current variable values, not when the lines
                // run. A false condition skips the next n raw pieces, blank ones included. The
                // condition runs from after the colon to the first comma, so it cannot contain a
                // comma.
                if (parseInt(withColon.substring(0, colon)) == -100) {
                    // conditional skip: "-100:condition,lineCount"
                    int comma = line.indexOf(",");
                    String condition = line.substring(colon + 1, comma);
                    int skip = parseInt(line.substring(comma + 1));
                    if (!checkCondition(condition)) {
                        i += skip;
                    }
                }
                else if (mode == 1) {
                    // Mode 1 inserts at lineIndex so the new lines run next, ahead of the rest of
                    // the queue; mode 0 appends.
                    this.lines.insertElementAt(line, insertAt++);
                }
                else {
                    this.lines.addElement(line);
                }
            }
        }
        // Loading leaves the runner running whatever state was set before.
        this.state = 1;
        this.lineCount = this.lines.size();
    }

    /**
     * A condition containing | is split only on | and is true if any part is. Otherwise a
     * condition containing & needs every part true. Operators are not grouped: in a==1|b==2&c==3
     * the second part b==2&c==3 goes whole to evalComparison, which compares b with the -1 that
     * "2&c==3" parses to.
     */
    private final boolean checkCondition(String condition)
    {
        String[] operators = { "|", "&" };
        int i = -1;
        int j = 0;
        int k;
        for (k = 0; k < operators.length; k++) {
            if ((j = condition.indexOf(operators[k])) >= 0) {
                i = k;
                break;
            }
        }
        if (i > -1) {
            String[] parts = split(condition, '|');
            if (i == 1) {
                parts = split(condition, '&');
                for (int m = 0; m < parts.length; m++) {
                    if (!evalComparison(parts[m])) {
                        return false;
                    }
                }
                return true;
            }
            else {
                for (int n = 0; n < parts.length; n++) {
                    if (evalComparison(parts[n])) {
                        return true;
                    }
                }
            }
            return false;
        }
        return evalComparison(condition);
    }

    /**
     * An undeclared variable compares as 0. The target is read after the operator, so "gold==3"
     * compares gold with 3 and "gold<3" gold with 3. Any exception prints a message and gives false.
     */
    private static boolean evalComparison(String condition)
    {
        try
        {
            int current = 0;

            String[] operators = { "<", "==", ">" };

            // Operators are searched in the order <, ==, >, and the first one found decides. A
            // non-numeric target parses as -1, and when several entries share a name the first
            // declared is used.
            int op = 0;
            int pos = 0;
            for (int n = 0; n < operators.length; n++) {
                if ((pos = condition.indexOf(operators[n])) >= 0) {
                    op = n;
                    break;
                }
            }
            String name = condition.substring(0, pos);
            if (variables != null) {
                for (int i = 0; i < variables.size(); i++) {
                    VarEntry entry = (VarEntry)variables.elementAt(i);
                    if (entry.name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                        current = entry.value;
                        break;
                    }
                }
            }
            int target = parseInt(condition.substring(pos + operators[op].length(), condition.length()));
            if (pos < 0) {
                return false;
            }
            switch (op) {
            case 0:
                return current < target;
            case 1:
                return current == target;
            case 2:
                return current > target;
            }
            return true;
        }
        catch (Exception e)
        {
            System.out.println(condition + "---------->>条件语句有问题");
        }
        return false;
    }

    /**
     * Loads from the archive set by setArchive or -6; non-box paths replace the current queue.
     */
    public final void runScript(String path)
    {
        loadScript(this.archive, path);
    }

    /**
     * Suspends the runner and clears tileMap.opened. Scripts started by runScript then load from
     * the new archive.
     */
    public final void setArchive(ResourceArchive resourceArchive)
    {
        Engine.tileMap.opened = false;
        this.state = 3;
        this.archive = resourceArchive;
    }

    /**
     * Leaves the runner in the same end state that step reaches after the last line.
     */
    public final void finish()
    {
        this.state = 2;
        this.lines.removeAllElements();
        this.lineCount = 0;
    }

    /**
     * An out-of-range index or a null args array gives an empty string.
     */
    public final String getArg(int index)
    {
        String arg = null;
        try
        {
            arg = this.args[index];
        }
        catch (Exception e)
        {
            arg = "";
        }
        return arg;
    }

    /**
     * Matches true case-insensitively; anything else, or a missing arg, gives false.
     */
    public final boolean isTrueArg(int index)
    {
        try
        {
            if (!this.args[index].toLowerCase().equals("true")) return false;
            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * A missing arg gives 0 and a non-numeric one gives -1 through parseInt.
     */
    public final int getIntArg(int index)
    {
        try
        {
            return parseInt(this.args[index]);
        }
        catch (Exception e)
        {
        }
        return 0;
    }

    /**
     * Empty text gives 0 and unparsable text -1, so a line whose code is non-numeric runs as
     * command -1.
     */
    private static int parseInt(String text)
    {
        if ((text.equals("")) || (text == null))
            return 0;
        try
        {
            return Integer.parseInt(text);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Negative codes are built-in commands; any other code goes to tileMap and then to the
     * action handler. args is cleared afterwards, so getArg only returns values while a command
     * runs.
     */
    private final void execCommand(int command)
    {
        String archivePath;
        VarEntry entry;
        switch (command)
        {
        default:
          Engine.tileMap.onEvent(command);
          actionHandler.handleAction(command);
          break;
        case -8:
          // store a random number in "rad"
          setVariable("rad", Engine.randomRange(getIntArg(0), getIntArg(1)));
          break;
        case -7:
          // skip the remaining lines
          this.lineIndex = this.lines.size();
          break;
        case -6:
          // optionally switch archive, then run a script from it
          if (!(archivePath = getArg(1)).equals(""))
          {
            Engine.tileMap.opened = false;
            this.state = 3;
            this.archive = null;
            this.archive = new ResourceArchive(archivePath);
          }
          runScript(getArg(0));
          break;
        case -5:
          setWait(getIntArg(0));
          break;
        case -3:
        case -4:
          break;
        case -2:
          // declare variables
          for (int i = 0; i < this.args.length; i++)
          {
            entry = new VarEntry(this, this.args[i], 1);
            variables.addElement(entry);
          }
          break;
        case -1:
          // declare variables
          for (int i = 0; i < this.args.length; i++)
          {
            entry = new VarEntry(this, this.args[i], 0);
            variables.addElement(entry);
          }
          break;
        case -102:
          // Takes the form -102:name,value; the variable must already exist.
          setVariable(getArg(0), getIntArg(1));
        }
        this.args = null;
    }
}
