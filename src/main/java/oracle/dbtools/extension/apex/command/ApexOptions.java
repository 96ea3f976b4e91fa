/*
 * Holds the identifiers of the apex command's options as constants of the nested Symbol class;
 * neither class can be instantiated, because each has only a private constructor.
 */
package oracle.dbtools.extension.apex.command;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * The options of the {@code apex} command.
 */
public final class ApexOptions {

    private ApexOptions() {
    }

    /**
     * The option identifiers, named as on the command line ({@code -applicationid 100 -split})
     */
    public static final class Symbol {
        /**
         * Each identifier holds the option word as it is typed after the dash, in lower case, so
         * -applicationid maps to applicationid.
         */
        public static final Id APPLICATIONID = new Id("applicationid");
        public static final Id EXPTYPE = new Id("exptype");
        public static final Id SPLIT = new Id("split");
        public static final Id SKIPEXPORTDATE = new Id("skipexportdate");
        public static final Id EXPPUBREPORTS = new Id("exppubreports");
        public static final Id EXPSAVEDREPORTS = new Id("expsavedreports");
        public static final Id EXPIRNOTIF = new Id("expirnotif");
        public static final Id EXPTRANSLATIONS = new Id("exptranslations");
        public static final Id EXPORIGINALIDS = new Id("exporiginalids");
        public static final Id EXPNOSUBSCRIPTIONS = new Id("expnosubscriptions");
        public static final Id EXPCOMMENTS = new Id("expcomments");
        /**
         * Words that contain an underscore keep it, as disable_exp_comments and overwrite_files
         * do.
         */
        public static final Id DISABLE_EXP_COMMENTS = new Id("disable_exp_comments");
        public static final Id EXPSUPPORTINGOBJECTS = new Id("expsupportingobjects");
        public static final Id EXPACLASSIGNMENTS = new Id("expaclassignments");
        public static final Id EXPCOMPONENTS = new Id("expcomponents");
        public static final Id AUDITTYPE = new Id("audittype");
        public static final Id EXPRUNTIMEINSTANCES = new Id("expruntimeinstances");
        public static final Id OVERWRITE_FILES = new Id("overwrite_files");
        public static final Id FORCE = new Id("force");

        private Symbol() {
        }
    }
}
