/*
 * Defines the DSlidesInfo protocol buffer message with its nested Movie and MovieArea messages,
 * along with the descriptor plumbing that reflective protobuf features depend on. The static block
 * of the outer holder builds a FileDescriptor from an embedded serialized descriptor. It fills
 * static descriptor and field-accessor slots, which every message and builder reads back through
 * getDescriptor and internalGetFieldAccessorTable. A message's fields are filled in one of two
 * ways: by its private parsing constructor, reached through its static PARSER, or by its Builder's
 * buildPartial. Each message records which scalar fields were present in a bitField0_ bitmask, and
 * the DSlidesInfo builder uses a different bit layout that buildPartial translates. Serialization
 * writes present fields in ascending field-number order, and both the serialized size and the
 * initialization check are cached after their first computation.
 */
package com.melvavan.client.models.protocolbuffer;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.UnknownFieldSet;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holder for the file-level descriptor and the three message types; the private constructor means
 * it has no instances and only its static members are used.
 */
public final class DSlides {
    private DSlides() {
    }

    /**
     * The body is empty because nothing in this descriptor adds to an ExtensionRegistry, so a
     * caller can invoke it uniformly and the registry is left as it was.
     */
    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistry registry) {
    }

    /**
     * These descriptor slots are filled once by the assigner in the static block below and read by
     * the getDescriptor methods of every message and builder; they stay null until that block has
     * run.
     */
    private static Descriptors.Descriptor
            internal_static_protocolbuffer_DSlidesInfo_descriptor;
    private static Descriptors.Descriptor
            internal_static_protocolbuffer_DSlidesInfo_Movie_descriptor;
    private static Descriptors.Descriptor
            internal_static_protocolbuffer_DSlidesInfo_MovieArea_descriptor;
    /**
     * Each table pairs a descriptor with camel-case field names, and
     * ensureFieldAccessorsInitialized later resolves those names by reflection to the hasX, getX
     * and setX methods, so renaming those accessors would break reflective access such as getField
     * or text formatting.
     */
    private static GeneratedMessage.FieldAccessorTable
            internal_static_protocolbuffer_DSlidesInfo_fieldAccessorTable;
    private static GeneratedMessage.FieldAccessorTable
            internal_static_protocolbuffer_DSlidesInfo_Movie_fieldAccessorTable;
    private static GeneratedMessage.FieldAccessorTable
            internal_static_protocolbuffer_DSlidesInfo_MovieArea_fieldAccessorTable;

    /**
     * Returns the FileDescriptor stored by the assigner; it is non-null once the static block of
     * DSlides has completed, which happens on the first use of the class.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    private static Descriptors.FileDescriptor descriptor;

    static {
        // The serialized descriptor, split into string pieces, is joined and parsed by the
        // library; its bytes must stay exactly as they are and must agree with the field numbers
        // and wire tags used by the parsing and writing code further down.
        String[] descriptorData = {
                "\n\021DSlidesInfo.proto\022\016protocolbuffer\"\337\003\n" +
                        "\013DSlidesInfo\022\023\n" +
                        "\013oriFileName\030\001 \002(\t\022\021\n" +
                        "\tslidesFid\030\002 \002(\005\022\022\n" +
                        "\nslidesSize\030\n" +
                        " \001(\003\022\020\n" +
                        "\010duration\030\003 \002(\005\0229\n" +
                        "\nmovieAreas\030\004 \003(\0132%.protocolbuffer.DSlidesInfo.MovieArea\022\032\n" +
                        "\022operationRecordFid\030\005 \001(\005\022\026\n" +
                        "\016soundRecordFid\030\006 \001(\005\022\r\n" +
                        "\005width\030\007 \002(\001\022\016\n" +
                        "\006height\030\b \002(\001\022\021\n" +
                        "\tisEnglish\030\t \002(\b\032X\n" +
                        "\005Movie\022\013\n" +
                        "\003fid\030\001 \002(\005\022\f\n" +
                        "\004size\030\005 \001(\003\022\016\n" +
                        "\006oriMd5\030\002 \002(\t\022\017\n" +
                        "\007oriSize\030\003 \002(\003\022\023\n" +
                        "\013oriFileName\030\004 \001(\t\032\206\001\n" +
                        "\tMovieArea\022\021\n" +
                        "\tpageIndex\030\001 \002(\005\022\t\n" +
                        "\001x\030\002 \002(\001\022\t\n" +
                        "\001y\030\003 \002(\001\022\r\n" +
                        "\005width\030\004 \002(\001\022\016\n" +
                        "\006height\030\005 \002(\001\0221\n" +
                        "\006movies\030\006 \003(\0132!.protocolbuffer.DSlidesInfo.MovieB2\n'com.melvavan.client.models.protocolbufferB\007DSlides"
        };
        // The library calls this callback once the descriptor has been parsed; it stores the root
        // and looks up message descriptors by position, so DSlidesInfo must be the first top-level
        // message, with Movie and MovieArea as its first and second nested types.
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        descriptor = root;
                        internal_static_protocolbuffer_DSlidesInfo_descriptor =
                                getDescriptor().getMessageTypes().get(0);
                        // Names are matched by position against the descriptor's field list rather
                        // than by field number, which is why SlidesSize, field 10, sits third
                        // here; reordering this array without reordering the descriptor would bind
                        // accessors to the wrong fields.
                        internal_static_protocolbuffer_DSlidesInfo_fieldAccessorTable = new
                                GeneratedMessage.FieldAccessorTable(
                                internal_static_protocolbuffer_DSlidesInfo_descriptor,
                                new String[]{"OriFileName", "SlidesFid", "SlidesSize", "Duration", "MovieAreas", "OperationRecordFid", "SoundRecordFid", "Width", "Height", "IsEnglish",});
                        internal_static_protocolbuffer_DSlidesInfo_Movie_descriptor =
                                internal_static_protocolbuffer_DSlidesInfo_descriptor.getNestedTypes().get(0);
                        // Same positional rule for Movie: Size is field 5 but is listed second,
                        // matching the descriptor's field order and Movie's bit 0x02.
                        internal_static_protocolbuffer_DSlidesInfo_Movie_fieldAccessorTable = new
                                GeneratedMessage.FieldAccessorTable(
                                internal_static_protocolbuffer_DSlidesInfo_Movie_descriptor,
                                new String[]{"Fid", "Size", "OriMd5", "OriSize", "OriFileName",});
                        internal_static_protocolbuffer_DSlidesInfo_MovieArea_descriptor =
                                internal_static_protocolbuffer_DSlidesInfo_descriptor.getNestedTypes().get(1);
                        internal_static_protocolbuffer_DSlidesInfo_MovieArea_fieldAccessorTable = new
                                GeneratedMessage.FieldAccessorTable(
                                internal_static_protocolbuffer_DSlidesInfo_MovieArea_descriptor,
                                new String[]{"PageIndex", "X", "Y", "Width", "Height", "Movies",});
                        // Returning null tells the library that no extension registry is needed to
                        // re-read options in the descriptor.
                        return null;
                    }
                };
        // Builds the FileDescriptor with an empty dependency array and then runs the assigner;
        // every later getDescriptor or accessor-table lookup relies on this having finished.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{
                }, assigner);
    }

    /**
     * Read view shared by DSlidesInfo and its Builder, so code that only reads fields can accept
     * either a finished message or one still being built.
     */
    public interface DSlidesInfoOrBuilder
            extends MessageOrBuilder {

        /**
         * Each hasX reports whether the field was set or parsed, while the matching getX returns
         * the default (empty string, zero or false) when it was not; read both to tell an explicit
         * zero from an absent field.
         */
        boolean hasOriFileName();


        String getOriFileName();

        /**
         * UTF-8 bytes of the same value as getOriFileName, useful when the raw bytes must be
         * passed on without a String round trip.
         */
        ByteString getOriFileNameBytes();

        boolean hasSlidesFid();


        int getSlidesFid();

        boolean hasSlidesSize();


        long getSlidesSize();

        boolean hasDuration();


        int getDuration();

        /**
         * The list form and the indexed getter both read the same movieAreas field; an index
         * outside 0 to count minus one fails in the underlying list.
         */
        List<DSlidesInfo.MovieArea> getMovieAreasList();


        DSlidesInfo.MovieArea getMovieAreas(int index);


        int getMovieAreasCount();


        /**
         * On a builder this view can return live nested builders where they exist; on a message
         * each element is a built MovieArea.
         */
        List<? extends DSlidesInfo.MovieAreaOrBuilder>
        getMovieAreasOrBuilderList();


        DSlidesInfo.MovieAreaOrBuilder getMovieAreasOrBuilder(
                int index);

        boolean hasOperationRecordFid();


        int getOperationRecordFid();

        boolean hasSoundRecordFid();


        int getSoundRecordFid();

        boolean hasWidth();


        double getWidth();

        boolean hasHeight();


        double getHeight();

        boolean hasIsEnglish();

        boolean getIsEnglish();
    }


    /**
     * Message whose scalar presence is tracked in bitField0_ as 0x01 oriFileName, 0x02 slidesFid,
     * 0x04 slidesSize, 0x08 duration, 0x10 operationRecordFid, 0x20 soundRecordFid, 0x40 width,
     * 0x80 height and 0x100 isEnglish; movieAreas has no presence bit, only a list that may be
     * empty.
     */
    public static final class DSlidesInfo extends
            GeneratedMessage
            implements DSlidesInfoOrBuilder {
        /**
         * Shared instance with every field at its default and no presence bits; Builder.mergeFrom
         * returns immediately when handed this exact object, and the parser and builders in this
         * class always create new objects instead of returning it.
         */
        private static final DSlidesInfo defaultInstance;

        static {
            // Uses the noInit constructor, which bypasses the builder path and takes the empty
            // UnknownFieldSet; initFields then supplies the field defaults.
            defaultInstance = new DSlidesInfo(true);
            defaultInstance.initFields();
        }

        private final UnknownFieldSet unknownFields;
        private int bitField0_;
        /**
         * The tag seen by the parser is the field number shifted left three bits plus the wire
         * type; for example, field 10 as a varint arrives as 10<<3|0 = 80.
         */
        public static final int ORIFILENAME_FIELD_NUMBER = 1;
        /**
         * Holds either a String or the raw ByteString read from the wire; the two getters below
         * convert lazily and cache the converted form in this same field.
         */
        private Object oriFileName_;
        public static final int SLIDESFID_FIELD_NUMBER = 2;
        private int slidesFid_;
        public static final int SLIDESSIZE_FIELD_NUMBER = 10;
        private long slidesSize_;
        public static final int DURATION_FIELD_NUMBER = 3;
        private int duration_;
        public static final int MOVIEAREAS_FIELD_NUMBER = 4;
        /**
         * After construction this holds the shared empty list from initFields, a list wrapped
         * unmodifiable at the end of parsing, or the list a builder handed over in buildPartial;
         * it is not copied on read.
         */
        private List<MovieArea> movieAreas_;
        public static final int OPERATIONRECORDFID_FIELD_NUMBER = 5;
        private int operationRecordFid_;
        public static final int SOUNDRECORDFID_FIELD_NUMBER = 6;
        private int soundRecordFid_;
        public static final int WIDTH_FIELD_NUMBER = 7;
        private double width_;
        public static final int HEIGHT_FIELD_NUMBER = 8;
        private double height_;
        public static final int ISENGLISH_FIELD_NUMBER = 9;
        private boolean isEnglish_;
        /**
         * The value -1 means the check has not run yet, 0 means false and 1 means true; caching
         * the result works because the fields do not change once construction is over.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * Stays -1 until getSerializedSize first runs; writeTo calls that method first, so the
         * cached value is in place before any bytes go out.
         */
        private int memoizedSerializedSize = -1;
        private static final long serialVersionUID = 0L;

        /**
         * Used by Builder.buildPartial, which assigns every field and bitField0_ directly after
         * this returns; only the unknown fields are taken from the builder here.
         */
        private DSlidesInfo(GeneratedMessage.Builder<?> builder) {
            super(builder);
            unknownFields = builder.getUnknownFields();
        }

        /**
         * Only the default instance is created this way; the flag value is ignored, and the fields
         * are set by initFields afterwards.
         */
        private DSlidesInfo(boolean noInit) {
            unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static DSlidesInfo getDefaultInstance() {
            return defaultInstance;
        }

        public DSlidesInfo getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return unknownFields;
        }

        /**
         * Reads tag and value pairs until end of input (tag 0) or an end-group tag, storing each
         * known field and setting its presence bit. Unrecognized tags go into an UnknownFieldSet,
         * so they survive a round trip through writeTo. A repeated occurrence of a scalar field
         * overwrites the earlier value, while movieAreas entries accumulate.
         */
        private DSlidesInfo(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            // Local flag word: here bit 0x10 only records that movieAreas_ has been replaced by a
            // fresh ArrayList, and it is independent of the 0x10 presence bit for
            // operationRecordFid in bitField0_.
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            // parseUnknownField returns false on an end-group tag, which ends this
                            // message; any other unknown field is stored and the loop continues.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Tag 10 is field 1 with wire type 2 (length-delimited); the bytes are
                        // kept as a ByteString and decoded only when getOriFileName is called.
                        case 10: {
                            bitField0_ |= 0x00000001;
                            oriFileName_ = input.readBytes();
                            break;
                        }
                        // Tag 16 is field 2 as a varint; readInt32 keeps the low 32 bits of the
                        // varint.
                        case 16: {
                            bitField0_ |= 0x00000002;
                            slidesFid_ = input.readInt32();
                            break;
                        }
                        // Tag 24 is field 3 as a varint; duration takes bit 0x08 and skips 0x04,
                        // because that bit belongs to slidesSize, whose case appears last.
                        case 24: {
                            bitField0_ |= 0x00000008;
                            duration_ = input.readInt32();
                            break;
                        }
                        // Tag 34 is field 4, length-delimited: each occurrence is one MovieArea
                        // read by that type's own PARSER and appended, and the first occurrence
                        // replaces the shared empty list with a new ArrayList.
                        case 34: {
                            if ((mutable_bitField0_ & 0x00000010) != 0x00000010) {
                                movieAreas_ = new ArrayList<MovieArea>();
                                mutable_bitField0_ |= 0x00000010;
                            }
                            movieAreas_.add(
                                    input.readMessage(MovieArea.PARSER, extensionRegistry));
                            break;
                        }
                        // Tags 40 and 48 are fields 5 and 6 as varints, setting bits 0x10 and
                        // 0x20.
                        case 40: {
                            bitField0_ |= 0x00000010;
                            operationRecordFid_ = input.readInt32();
                            break;
                        }
                        case 48: {
                            bitField0_ |= 0x00000020;
                            soundRecordFid_ = input.readInt32();
                            break;
                        }
                        // Tag 57 is 7<<3|1, wire type 1 (fixed 64-bit), so readDouble consumes
                        // exactly eight bytes; tag 65 is the same for field 8.
                        case 57: {
                            bitField0_ |= 0x00000040;
                            width_ = input.readDouble();
                            break;
                        }
                        case 65: {
                            bitField0_ |= 0x00000080;
                            height_ = input.readDouble();
                            break;
                        }
                        // Tag 72 is field 9 as a varint; readBool yields true for any nonzero
                        // value.
                        case 72: {
                            bitField0_ |= 0x00000100;
                            isEnglish_ = input.readBool();
                            break;
                        }
                        // Tag 80 is field 10 as a varint read as int64; its presence bit is 0x04
                        // even though it has the highest field number.
                        case 80: {
                            bitField0_ |= 0x00000004;
                            slidesSize_ = input.readInt64();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // setUnfinishedMessage attaches the partly filled object, so
                // Builder.mergeFrom(CodedInputStream, ...) can merge what was read before it
                // rethrows.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                // Any other I/O failure is wrapped so that callers see a single exception type,
                // which still carries the partial message.
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // The finally block runs on success and on failure, so even a partial message
                // exposes an unmodifiable list and a built unknown-field set.
                if ((mutable_bitField0_ & 0x00000010) == 0x00000010) {
                    movieAreas_ = Collections.unmodifiableList(movieAreas_);
                }
                this.unknownFields = unknownFields.build();
                // DSlidesInfo extends GeneratedMessage rather than an extendable base, so this
                // call has no extensions to freeze.
                makeExtensionsImmutable();
            }
        }

        /**
         * Reads the slot filled by the DSlides static block; referencing DSlides here ensures that
         * block has run.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return DSlides.internal_static_protocolbuffer_DSlidesInfo_descriptor;
        }

        /**
         * ensureFieldAccessorsInitialized resolves the accessors by reflection on the first call
         * and returns the same table afterwards; it needs both the message class and the Builder
         * class to find getters and setters.
         */
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return DSlides.internal_static_protocolbuffer_DSlidesInfo_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            DSlidesInfo.class, Builder.class);
        }

        /**
         * Shared stateless parser: parsePartialFrom runs the parsing constructor without checking
         * the fields that isInitialized demands, while the inherited parseFrom methods add that
         * check.
         */
        public static Parser<DSlidesInfo> PARSER =
                new AbstractParser<DSlidesInfo>() {
                    public DSlidesInfo parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new DSlidesInfo(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<DSlidesInfo> getParserForType() {
            return PARSER;
        }


        /**
         * Presence test on bit 0x01; getOriFileName alone returns an empty string both when the
         * field is absent and when it was sent empty.
         */
        public boolean hasOriFileName() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * Decodes a wire ByteString as UTF-8 and stores the String back only when the bytes are
         * valid UTF-8. Invalid bytes stay as a ByteString, so writeTo re-emits them unchanged, and
         * each call decodes them again with replacement characters.
         */
        public String getOriFileName() {
            Object ref = oriFileName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    oriFileName_ = s;
                }
                return s;
            }
        }

        /**
         * The reverse of getOriFileName: a String is encoded once and the ByteString is cached in
         * its place, so later getSerializedSize and writeTo calls reuse the same bytes.
         */
        public ByteString
        getOriFileNameBytes() {
            Object ref = oriFileName_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                oriFileName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }


        public boolean hasSlidesFid() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        public int getSlidesFid() {
            return slidesFid_;
        }


        /**
         * Presence of field 10 lives in bit 0x04, the third bit, following the order in which
         * fields are listed rather than their numbers.
         */
        public boolean hasSlidesSize() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        public long getSlidesSize() {
            return slidesSize_;
        }


        public boolean hasDuration() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        public int getDuration() {
            return duration_;
        }


        /**
         * Returns the stored list itself, with no copy; a parsed message's list is wrapped
         * unmodifiable, so it cannot be changed through this reference.
         */
        public List<MovieArea> getMovieAreasList() {
            return movieAreas_;
        }


        /**
         * The same list seen through the OrBuilder interface; a built message holds no nested
         * builders, so each element is a finished MovieArea.
         */
        public List<? extends MovieAreaOrBuilder>
        getMovieAreasOrBuilderList() {
            return movieAreas_;
        }


        public int getMovieAreasCount() {
            return movieAreas_.size();
        }


        public MovieArea getMovieAreas(int index) {
            return movieAreas_.get(index);
        }


        public MovieAreaOrBuilder getMovieAreasOrBuilder(
                int index) {
            return movieAreas_.get(index);
        }


        /**
         * Bit 0x10 in the message; the DSlidesInfo builder keeps this field at 0x20 because its
         * 0x10 flags the movieAreas list.
         */
        public boolean hasOperationRecordFid() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        public int getOperationRecordFid() {
            return operationRecordFid_;
        }


        public boolean hasSoundRecordFid() {
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }

        public int getSoundRecordFid() {
            return soundRecordFid_;
        }


        public boolean hasWidth() {
            return ((bitField0_ & 0x00000040) == 0x00000040);
        }

        public double getWidth() {
            return width_;
        }


        public boolean hasHeight() {
            return ((bitField0_ & 0x00000080) == 0x00000080);
        }

        public double getHeight() {
            return height_;
        }


        /**
         * Bit 0x100 in the message and 0x200 in the builder; buildPartial performs that one-bit
         * shift.
         */
        public boolean hasIsEnglish() {
            return ((bitField0_ & 0x00000100) == 0x00000100);
        }

        public boolean getIsEnglish() {
            return isEnglish_;
        }

        /**
         * Defaults used when a field is absent: an empty string, zero, false and the shared empty
         * list. Presence bits are left untouched, so every hasX stays false after this runs.
         */
        private void initFields() {
            oriFileName_ = "";
            slidesFid_ = 0;
            slidesSize_ = 0L;
            duration_ = 0;
            movieAreas_ = Collections.emptyList();
            operationRecordFid_ = 0;
            soundRecordFid_ = 0;
            width_ = 0D;
            height_ = 0D;
            isEnglish_ = false;
        }

        /**
         * Checks six scalar fields that must be present (oriFileName, slidesFid, duration, width,
         * height and isEnglish), then checks each MovieArea recursively; slidesSize,
         * operationRecordFid and soundRecordFid may be absent. The answer is memoized after the
         * first call.
         */
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }

            if (!hasOriFileName()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasSlidesFid()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasDuration()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasWidth()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasHeight()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasIsEnglish()) {
                memoizedIsInitialized = 0;
                return false;
            }
            // An empty movieAreas list passes, but a single MovieArea lacking, say, its pageIndex
            // makes the whole message uninitialized.
            for (int i = 0; i < getMovieAreasCount(); i++) {
                if (!getMovieAreas(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes each present field under its field number, in ascending number order, then the
         * unknown fields kept from parsing; a field whose bit is clear is skipped even if its
         * value is non-default.
         */
        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Computes and caches the total size first; the return value is dropped here, but the
            // same pass caches each nested MovieArea's size, which writeMessage reads back for the
            // length prefixes.
            getSerializedSize();
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeBytes(1, getOriFileNameBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeInt32(2, slidesFid_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeInt32(3, duration_);
            }
            // Each element becomes its own record with tag 4, so list order is preserved on the
            // wire, and an empty list writes nothing.
            for (int i = 0; i < movieAreas_.size(); i++) {
                output.writeMessage(4, movieAreas_.get(i));
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeInt32(5, operationRecordFid_);
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                output.writeInt32(6, soundRecordFid_);
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                output.writeDouble(7, width_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                output.writeDouble(8, height_);
            }
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                output.writeBool(9, isEnglish_);
            }
            // slidesSize is field 10, so it is written last, after isEnglish, to keep field-number
            // order even though its bit is 0x04.
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeInt64(10, slidesSize_);
            }
            // Unknown fields collected during parsing are appended unchanged, so data this class
            // does not know about is passed on.
            getUnknownFields().writeTo(output);
        }

        /**
         * Sums the tag and payload size of each present field. For example, a set width costs
         * computeDoubleSize = 1 tag byte + 8 = 9, isEnglish costs 1 + 1 = 2, and a 6-byte
         * oriFileName costs 1 tag + 1 length + 6 = 8. The total is cached and never recomputed,
         * since the fields do not change.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                // Calling the bytes getter here also caches the encoded form, so writeTo's later
                // call reuses it.
                size += CodedOutputStream
                        .computeBytesSize(1, getOriFileNameBytes());
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                // computeInt32Size grows with the value: 300 needs a 2-byte varint, 3 bytes with
                // the tag, while any negative value is sign-extended to a 10-byte varint, 11 bytes
                // in all.
                size += CodedOutputStream
                        .computeInt32Size(2, slidesFid_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .computeInt32Size(3, duration_);
            }
            for (int i = 0; i < movieAreas_.size(); i++) {
                // Each MovieArea costs its tag, a varint of its own size and that size; a 20-byte
                // area adds 1 + 1 + 20 = 22.
                size += CodedOutputStream
                        .computeMessageSize(4, movieAreas_.get(i));
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream
                        .computeInt32Size(5, operationRecordFid_);
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                size += CodedOutputStream
                        .computeInt32Size(6, soundRecordFid_);
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                size += CodedOutputStream
                        .computeDoubleSize(7, width_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                size += CodedOutputStream
                        .computeDoubleSize(8, height_);
            }
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                size += CodedOutputStream
                        .computeBoolSize(9, isEnglish_);
            }
            // Field 10 still fits a one-byte tag (80 < 128), so a slidesSize of 5000 costs 1 + 2 =
            // 3 bytes.
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeInt64Size(10, slidesSize_);
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Hands Java serialization to GeneratedMessage's replacement object, so an
         * ObjectOutputStream writes the protocol buffer form rather than these fields.
         */
        @Override
        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Every parseFrom overload delegates to PARSER, which parses the input and then throws if
         * isInitialized fails; input lacking isEnglish, for example, is rejected. Use
         * PARSER.parsePartialFrom or a builder to accept incomplete data.
         */
        public static DSlidesInfo parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        /**
         * The registry is passed down to each nested MovieArea and Movie parse along with the
         * input.
         */
        public static DSlidesInfo parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static DSlidesInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static DSlidesInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * Reads the stream up to its end, so it suits a stream holding exactly one message; the
         * delimited forms below instead read a varint length first and stop after that many bytes,
         * which lets several messages sit back to back.
         */
        public static DSlidesInfo parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static DSlidesInfo parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Pairs with writeDelimitedTo on the sending side; the length prefix counts only this
         * message's bytes.
         */
        public static DSlidesInfo parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static DSlidesInfo parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        /**
         * Reads from a CodedInputStream the caller already manages, leaving any bytes after the
         * message for the caller.
         */
        public static DSlidesInfo parseFrom(CodedInputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static DSlidesInfo parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Starts a builder with no fields set; newBuilder(prototype) copies every present field
         * and the unknown fields of the prototype through mergeFrom.
         */
        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(DSlidesInfo prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        /**
         * Returns a new builder seeded from this message; edits to the builder never change this
         * message.
         */
        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * The library uses this when a DSlidesInfo is edited as a nested field of a parent
         * builder; the parent then receives the change notifications.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Read view shared by Movie and its builder; isInitialized demands fid, oriMd5 and
         * oriSize, while size and oriFileName may be absent.
         */
        public interface MovieOrBuilder extends MessageOrBuilder {

            boolean hasFid();


            int getFid();

            boolean hasSize();


            long getSize();

            boolean hasOriMd5();


            String getOriMd5();

            ByteString getOriMd5Bytes();

            boolean hasOriSize();


            long getOriSize();

            boolean hasOriFileName();


            String getOriFileName();

            ByteString getOriFileNameBytes();
        }

        /**
         * Read view shared by MovieArea and its builder; all five scalars are demanded by
         * isInitialized, and the movies list may be empty.
         */
        public interface MovieAreaOrBuilder
                extends MessageOrBuilder {

            boolean hasPageIndex();


            int getPageIndex();

            boolean hasX();


            double getX();

            boolean hasY();


            double getY();

            boolean hasWidth();


            double getWidth();

            boolean hasHeight();


            double getHeight();

            List<Movie> getMoviesList();


            Movie getMovies(int index);


            int getMoviesCount();


            List<? extends MovieOrBuilder>
            getMoviesOrBuilderList();


            MovieOrBuilder getMoviesOrBuilder(
                    int index);
        }


        /**
         * Leaf message with five scalar fields, tracked in bitField0_ as 0x01 fid, 0x02 size, 0x04
         * oriMd5, 0x08 oriSize and 0x10 oriFileName. It has no repeated fields, so its builder
         * needs neither a list nor nested builders.
         */
        public static final class Movie extends
                GeneratedMessage
                implements MovieOrBuilder {
            private static final Movie defaultInstance;

            static {
                // Default instance with no presence bits, returned by getDefaultInstance and
                // compared by identity in Builder.mergeFrom.
                defaultInstance = new Movie(true);
                defaultInstance.initFields();
            }

            private final UnknownFieldSet unknownFields;
            private int bitField0_;
            public static final int FID_FIELD_NUMBER = 1;
            private int fid_;
            /**
             * Field number 5 is paired with bit 0x02: bit positions follow the order of fields in
             * the class, not their numbers.
             */
            public static final int SIZE_FIELD_NUMBER = 5;
            private long size_;
            public static final int ORIMD5_FIELD_NUMBER = 2;
            /**
             * String or raw ByteString, converted lazily by getOriMd5 and getOriMd5Bytes, like
             * oriFileName_ in the outer message.
             */
            private Object oriMd5_;
            public static final int ORISIZE_FIELD_NUMBER = 3;
            private long oriSize_;
            public static final int ORIFILENAME_FIELD_NUMBER = 4;
            private Object oriFileName_;
            private byte memoizedIsInitialized = -1;
            private int memoizedSerializedSize = -1;
            private static final long serialVersionUID = 0L;

            private Movie(GeneratedMessage.Builder<?> builder) {
                super(builder);
                unknownFields = builder.getUnknownFields();
            }

            private Movie(boolean noInit) {
                unknownFields = UnknownFieldSet.getDefaultInstance();
            }

            public static Movie getDefaultInstance() {
                return defaultInstance;
            }

            public Movie getDefaultInstanceForType() {
                return defaultInstance;
            }

            public final UnknownFieldSet getUnknownFields() {
                return unknownFields;
            }

            /**
             * Same loop as DSlidesInfo's parsing constructor, but with no repeated fields the
             * finally block has no list to freeze.
             */
            private Movie(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                initFields();
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder();
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                if (!parseUnknownField(input, unknownFields,
                                        extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                            // Tag 8 is field 1 as a varint, tag 18 is field 2 length-delimited and
                            // kept as raw bytes, tag 24 is field 3 read as int64, and tag 34 is
                            // field 4 length-delimited.
                            case 8: {
                                bitField0_ |= 0x00000001;
                                fid_ = input.readInt32();
                                break;
                            }
                            case 18: {
                                bitField0_ |= 0x00000004;
                                oriMd5_ = input.readBytes();
                                break;
                            }
                            case 24: {
                                bitField0_ |= 0x00000008;
                                oriSize_ = input.readInt64();
                                break;
                            }
                            case 34: {
                                bitField0_ |= 0x00000010;
                                oriFileName_ = input.readBytes();
                                break;
                            }
                            // Tag 40 is field 5 as a varint and goes into size_ with bit 0x02.
                            case 40: {
                                bitField0_ |= 0x00000002;
                                size_ = input.readInt64();
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    // The partial Movie rides on the exception; when Movie is nested inside a
                    // MovieArea, the outer parse fails as well.
                    throw e.setUnfinishedMessage(this);
                } catch (java.io.IOException e) {
                    throw new InvalidProtocolBufferException(
                            e.getMessage()).setUnfinishedMessage(this);
                } finally {
                    this.unknownFields = unknownFields.build();
                    makeExtensionsImmutable();
                }
            }

            /**
             * Reads the Movie slot filled by the DSlides assigner, which is the first nested type
             * of DSlidesInfo.
             */
            public static final Descriptors.Descriptor
            getDescriptor() {
                return DSlides.internal_static_protocolbuffer_DSlidesInfo_Movie_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return DSlides.internal_static_protocolbuffer_DSlidesInfo_Movie_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                Movie.class, Builder.class);
            }

            /**
             * Also used by MovieArea's parsing constructor through readMessage, which limits it to
             * the length-delimited bytes of one entry.
             */
            public static Parser<Movie> PARSER =
                    new AbstractParser<Movie>() {
                        public Movie parsePartialFrom(
                                CodedInputStream input,
                                ExtensionRegistryLite extensionRegistry)
                                throws InvalidProtocolBufferException {
                            return new Movie(input, extensionRegistry);
                        }
                    };

            @Override
            public Parser<Movie> getParserForType() {
                return PARSER;
            }


            /**
             * Presence test on bit 0x01; fid is demanded by isInitialized, so a built Movie always
             * reports true here.
             */
            public boolean hasFid() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            public int getFid() {
                return fid_;
            }


            public boolean hasSize() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            public long getSize() {
                return size_;
            }


            public boolean hasOriMd5() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }

            /**
             * Same lazy conversion as DSlidesInfo.getOriFileName: the String replaces the stored
             * bytes only when they are valid UTF-8.
             */
            public String getOriMd5() {
                Object ref = oriMd5_;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        oriMd5_ = s;
                    }
                    return s;
                }
            }

            /**
             * Caches the encoded bytes in place of a String so that size computation and writing
             * share one encoding.
             */
            public ByteString
            getOriMd5Bytes() {
                Object ref = oriMd5_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    oriMd5_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }


            public boolean hasOriSize() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }

            public long getOriSize() {
                return oriSize_;
            }


            public boolean hasOriFileName() {
                return ((bitField0_ & 0x00000010) == 0x00000010);
            }

            /**
             * oriFileName here is optional, unlike the outer message's field of the same name, so
             * hasOriFileName may be false on a built Movie.
             */
            public String getOriFileName() {
                Object ref = oriFileName_;
                if (ref instanceof String) {
                    return (String) ref;
                } else {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        oriFileName_ = s;
                    }
                    return s;
                }
            }

            public ByteString
            getOriFileNameBytes() {
                Object ref = oriFileName_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    oriFileName_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * Defaults for absent fields; no presence bits are set, so every hasX on the default
             * instance is false.
             */
            private void initFields() {
                fid_ = 0;
                size_ = 0L;
                oriMd5_ = "";
                oriSize_ = 0L;
                oriFileName_ = "";
            }

            /**
             * Demands fid, oriMd5 and oriSize, leaving size and oriFileName unchecked; the result
             * is memoized like the outer message's.
             */
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized != -1) {
                    return isInitialized == 1;
                }

                if (!hasFid()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                if (!hasOriMd5()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                if (!hasOriSize()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                memoizedIsInitialized = 1;
                return true;
            }

            /**
             * Writes in field-number order, fid(1), oriMd5(2), oriSize(3), oriFileName(4),
             * size(5), which is why size, holding bit 0x02, comes out last.
             */
            public void writeTo(CodedOutputStream output)
                    throws java.io.IOException {
                getSerializedSize();
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    output.writeInt32(1, fid_);
                }
                if (((bitField0_ & 0x00000004) == 0x00000004)) {
                    output.writeBytes(2, getOriMd5Bytes());
                }
                if (((bitField0_ & 0x00000008) == 0x00000008)) {
                    output.writeInt64(3, oriSize_);
                }
                if (((bitField0_ & 0x00000010) == 0x00000010)) {
                    output.writeBytes(4, getOriFileNameBytes());
                }
                if (((bitField0_ & 0x00000002) == 0x00000002)) {
                    output.writeInt64(5, size_);
                }
                getUnknownFields().writeTo(output);
            }

            /**
             * For example, oriSize = 1048576 (2^20) needs a 3-byte varint, so computeInt64Size
             * gives 1 + 3 = 4; the total is cached in memoizedSerializedSize.
             */
            public int getSerializedSize() {
                int size = memoizedSerializedSize;
                if (size != -1) {
                    return size;
                }

                size = 0;
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    size += CodedOutputStream
                            .computeInt32Size(1, fid_);
                }
                if (((bitField0_ & 0x00000004) == 0x00000004)) {
                    size += CodedOutputStream
                            .computeBytesSize(2, getOriMd5Bytes());
                }
                if (((bitField0_ & 0x00000008) == 0x00000008)) {
                    size += CodedOutputStream
                            .computeInt64Size(3, oriSize_);
                }
                if (((bitField0_ & 0x00000010) == 0x00000010)) {
                    size += CodedOutputStream
                            .computeBytesSize(4, getOriFileNameBytes());
                }
                if (((bitField0_ & 0x00000002) == 0x00000002)) {
                    size += CodedOutputStream
                            .computeInt64Size(5, size_);
                }
                size += getUnknownFields().getSerializedSize();
                memoizedSerializedSize = size;
                return size;
            }

            @Override
            protected Object writeReplace()
                    throws ObjectStreamException {
                return super.writeReplace();
            }

            /**
             * All parseFrom overloads check isInitialized after parsing, so bytes lacking fid,
             * oriMd5 or oriSize throw.
             */
            public static Movie parseFrom(
                    ByteString data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static Movie parseFrom(
                    ByteString data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static Movie parseFrom(byte[] data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static Movie parseFrom(
                    byte[] data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static Movie parseFrom(java.io.InputStream input)
                    throws java.io.IOException {
                return PARSER.parseFrom(input);
            }

            public static Movie parseFrom(
                    java.io.InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            public static Movie parseDelimitedFrom(java.io.InputStream input)
                    throws java.io.IOException {
                return PARSER.parseDelimitedFrom(input);
            }

            public static Movie parseDelimitedFrom(
                    java.io.InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                return PARSER.parseDelimitedFrom(input, extensionRegistry);
            }

            public static Movie parseFrom(
                    CodedInputStream input)
                    throws java.io.IOException {
                return PARSER.parseFrom(input);
            }

            public static Movie parseFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            /**
             * Creates an empty Movie builder; newBuilder(prototype) and toBuilder copy through
             * mergeFrom.
             */
            public static Builder newBuilder() {
                return Builder.create();
            }

            public Builder newBuilderForType() {
                return newBuilder();
            }

            public static Builder newBuilder(Movie prototype) {
                return newBuilder().mergeFrom(prototype);
            }

            public Builder toBuilder() {
                return newBuilder(this);
            }

            /**
             * Used by the library when a Movie is edited as an element of MovieArea.Builder's
             * movies field.
             */
            @Override
            protected Builder newBuilderForType(
                    BuilderParent parent) {
                Builder builder = new Builder(parent);
                return builder;
            }


            /**
             * Builder for Movie with the same bit layout in its own bitField0_. Setters set the
             * bit and call onChanged so an enclosing builder learns of the edit, and buildPartial
             * copies values and bits into a new Movie.
             */
            public static final class Builder extends
                    GeneratedMessage.Builder<Builder>
                    implements MovieOrBuilder {
                public static final Descriptors.Descriptor
                getDescriptor() {
                    return DSlides.internal_static_protocolbuffer_DSlidesInfo_Movie_descriptor;
                }

                protected FieldAccessorTable
                internalGetFieldAccessorTable() {
                    return DSlides.internal_static_protocolbuffer_DSlidesInfo_Movie_fieldAccessorTable
                            .ensureFieldAccessorsInitialized(
                                    Movie.class, Builder.class);
                }


                /**
                 * The no-parent form is reached only through create, and the parent form only
                 * through newBuilderForType(BuilderParent).
                 */
                private Builder() {
                    maybeForceBuilderInitialization();
                }

                private Builder(
                        BuilderParent parent) {
                    super(parent);
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                    if (Movie.alwaysUseFieldBuilders) {
                    }
                }

                private static Builder create() {
                    return new Builder();
                }

                /**
                 * Resets every field to its default and clears its bit; super.clear() also drops
                 * the unknown fields.
                 */
                public Builder clear() {
                    super.clear();
                    fid_ = 0;
                    bitField0_ = (bitField0_ & ~0x00000001);
                    size_ = 0L;
                    bitField0_ = (bitField0_ & ~0x00000002);
                    oriMd5_ = "";
                    bitField0_ = (bitField0_ & ~0x00000004);
                    oriSize_ = 0L;
                    bitField0_ = (bitField0_ & ~0x00000008);
                    oriFileName_ = "";
                    bitField0_ = (bitField0_ & ~0x00000010);
                    return this;
                }

                /**
                 * Copies by building a partial Movie, with no initialization check, and merging it
                 * into a fresh builder, so even an incomplete builder can be cloned.
                 */
                public Builder clone() {
                    return create().mergeFrom(buildPartial());
                }

                public Descriptors.Descriptor
                getDescriptorForType() {
                    return DSlides.internal_static_protocolbuffer_DSlidesInfo_Movie_descriptor;
                }

                public Movie getDefaultInstanceForType() {
                    return Movie.getDefaultInstance();
                }

                /**
                 * Throws the library's uninitialized-message exception when fid, oriMd5 or oriSize
                 * is unset; buildPartial skips that check.
                 */
                public Movie build() {
                    Movie result = buildPartial();
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                /**
                 * Copies every value but sets a result bit only where the builder's bit is set, so
                 * an unset field keeps its default and reads as absent. The builder stays usable
                 * after the call.
                 */
                public Movie buildPartial() {
                    Movie result = new Movie(this);
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                        to_bitField0_ |= 0x00000001;
                    }
                    result.fid_ = fid_;
                    if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                        to_bitField0_ |= 0x00000002;
                    }
                    result.size_ = size_;
                    if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                        to_bitField0_ |= 0x00000004;
                    }
                    result.oriMd5_ = oriMd5_;
                    if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                        to_bitField0_ |= 0x00000008;
                    }
                    result.oriSize_ = oriSize_;
                    if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                        to_bitField0_ |= 0x00000010;
                    }
                    result.oriFileName_ = oriFileName_;
                    result.bitField0_ = to_bitField0_;
                    onBuilt();
                    return result;
                }

                /**
                 * A Movie takes the typed path below; any other message falls back to
                 * GeneratedMessage.Builder's reflective merge, which matches fields by descriptor.
                 */
                public Builder mergeFrom(Message other) {
                    if (other instanceof Movie) {
                        return mergeFrom((Movie) other);
                    } else {
                        super.mergeFrom(other);
                        return this;
                    }
                }

                /**
                 * Copies only the fields present in other, overwriting this builder's values, and
                 * fields absent in other leave ours untouched. Strings are copied as stored,
                 * String or ByteString, rather than through the getters, which avoids a
                 * conversion. Merging the default instance returns at once.
                 */
                public Builder mergeFrom(Movie other) {
                    if (other == Movie.getDefaultInstance()) return this;
                    if (other.hasFid()) {
                        setFid(other.getFid());
                    }
                    if (other.hasSize()) {
                        setSize(other.getSize());
                    }
                    if (other.hasOriMd5()) {
                        bitField0_ |= 0x00000004;
                        oriMd5_ = other.oriMd5_;
                        onChanged();
                    }
                    if (other.hasOriSize()) {
                        setOriSize(other.getOriSize());
                    }
                    if (other.hasOriFileName()) {
                        bitField0_ |= 0x00000010;
                        oriFileName_ = other.oriFileName_;
                        onChanged();
                    }
                    this.mergeUnknownFields(other.getUnknownFields());
                    return this;
                }

                /**
                 * Same demands as Movie.isInitialized, but not memoized, because the builder can
                 * change between calls.
                 */
                public final boolean isInitialized() {
                    if (!hasFid()) {

                        return false;
                    }
                    if (!hasOriMd5()) {

                        return false;
                    }
                    if (!hasOriSize()) {

                        return false;
                    }
                    return true;
                }

                /**
                 * Parses a Movie and merges it. If parsing fails, the partly read message attached
                 * to the exception is merged in the finally block before the exception propagates,
                 * so the builder keeps whatever was read.
                 */
                public Builder mergeFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws java.io.IOException {
                    Movie parsedMessage = null;
                    try {
                        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (Movie) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                private int bitField0_;

                private int fid_;


                public boolean hasFid() {
                    return ((bitField0_ & 0x00000001) == 0x00000001);
                }

                public int getFid() {
                    return fid_;
                }

                public Builder setFid(int value) {
                    bitField0_ |= 0x00000001;
                    fid_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearFid() {
                    bitField0_ = (bitField0_ & ~0x00000001);
                    fid_ = 0;
                    onChanged();
                    return this;
                }

                private long size_;


                public boolean hasSize() {
                    return ((bitField0_ & 0x00000002) == 0x00000002);
                }

                public long getSize() {
                    return size_;
                }

                public Builder setSize(long value) {
                    bitField0_ |= 0x00000002;
                    size_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearSize() {
                    bitField0_ = (bitField0_ & ~0x00000002);
                    size_ = 0L;
                    onChanged();
                    return this;
                }

                /**
                 * Starts as an empty String rather than null, so the getters work before any
                 * setter has run.
                 */
                private Object oriMd5_ = "";

                public boolean hasOriMd5() {
                    return ((bitField0_ & 0x00000004) == 0x00000004);
                }

                /**
                 * Unlike the message getter, this stores the decoded String whether or not the
                 * bytes were valid UTF-8, so the field holds a String from then on.
                 */
                public String getOriMd5() {
                    Object ref = oriMd5_;
                    if (!(ref instanceof String)) {
                        String s = ((ByteString) ref).toStringUtf8();
                        oriMd5_ = s;
                        return s;
                    } else {
                        return (String) ref;
                    }
                }

                public ByteString
                getOriMd5Bytes() {
                    Object ref = oriMd5_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8(
                                        (String) ref);
                        oriMd5_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }

                /**
                 * Null is rejected with a NullPointerException; clearOriMd5 is the way to unset
                 * the field.
                 */
                public Builder setOriMd5(
                        String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000004;
                    oriMd5_ = value;
                    onChanged();
                    return this;
                }

                /**
                 * Restores the default instance's value, an empty string, and clears bit 0x04, so
                 * build fails until the field is set again.
                 */
                public Builder clearOriMd5() {
                    bitField0_ = (bitField0_ & ~0x00000004);
                    oriMd5_ = getDefaultInstance().getOriMd5();
                    onChanged();
                    return this;
                }

                /**
                 * Stores the bytes as given, without a UTF-8 check; getOriMd5 decodes them later.
                 */
                public Builder setOriMd5Bytes(
                        ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000004;
                    oriMd5_ = value;
                    onChanged();
                    return this;
                }

                private long oriSize_;


                public boolean hasOriSize() {
                    return ((bitField0_ & 0x00000008) == 0x00000008);
                }

                public long getOriSize() {
                    return oriSize_;
                }

                /**
                 * Any long is accepted, 0 included; the presence bit, not the value, satisfies
                 * isInitialized.
                 */
                public Builder setOriSize(long value) {
                    bitField0_ |= 0x00000008;
                    oriSize_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearOriSize() {
                    bitField0_ = (bitField0_ & ~0x00000008);
                    oriSize_ = 0L;
                    onChanged();
                    return this;
                }

                private Object oriFileName_ = "";

                public boolean hasOriFileName() {
                    return ((bitField0_ & 0x00000010) == 0x00000010);
                }

                public String getOriFileName() {
                    Object ref = oriFileName_;
                    if (!(ref instanceof String)) {
                        String s = ((ByteString) ref).toStringUtf8();
                        oriFileName_ = s;
                        return s;
                    } else {
                        return (String) ref;
                    }
                }

                public ByteString
                getOriFileNameBytes() {
                    Object ref = oriFileName_;
                    if (ref instanceof String) {
                        ByteString b =
                                ByteString.copyFromUtf8(
                                        (String) ref);
                        oriFileName_ = b;
                        return b;
                    } else {
                        return (ByteString) ref;
                    }
                }

                public Builder setOriFileName(
                        String value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000010;
                    oriFileName_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearOriFileName() {
                    bitField0_ = (bitField0_ & ~0x00000010);
                    oriFileName_ = getDefaultInstance().getOriFileName();
                    onChanged();
                    return this;
                }

                /**
                 * Stores the raw bytes under bit 0x10; writeTo emits them exactly as given.
                 */
                public Builder setOriFileNameBytes(
                        ByteString value) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    bitField0_ |= 0x00000010;
                    oriFileName_ = value;
                    onChanged();
                    return this;
                }
            }
        }

        /**
         * Message holding an int pageIndex, four doubles (x, y, width and height) and a repeated
         * list of Movie messages; bits 0x01 to 0x10 mark the five scalars in field order, and the
         * movies list has no presence bit.
         */
        public static final class MovieArea extends
                GeneratedMessage
                implements MovieAreaOrBuilder {
            private static final MovieArea defaultInstance;

            static {
                defaultInstance = new MovieArea(true);
                defaultInstance.initFields();
            }

            private final UnknownFieldSet unknownFields;
            private int bitField0_;
            public static final int PAGEINDEX_FIELD_NUMBER = 1;
            private int pageIndex_;
            public static final int X_FIELD_NUMBER = 2;
            private double x_;
            public static final int Y_FIELD_NUMBER = 3;
            private double y_;
            public static final int WIDTH_FIELD_NUMBER = 4;
            private double width_;
            public static final int HEIGHT_FIELD_NUMBER = 5;
            private double height_;
            public static final int MOVIES_FIELD_NUMBER = 6;
            private List<Movie> movies_;
            private byte memoizedIsInitialized = -1;
            private int memoizedSerializedSize = -1;
            private static final long serialVersionUID = 0L;

            private MovieArea(GeneratedMessage.Builder<?> builder) {
                super(builder);
                unknownFields = builder.getUnknownFields();
            }

            private MovieArea(boolean noInit) {
                unknownFields = UnknownFieldSet.getDefaultInstance();
            }

            public static MovieArea getDefaultInstance() {
                return defaultInstance;
            }

            public MovieArea getDefaultInstanceForType() {
                return defaultInstance;
            }

            public final UnknownFieldSet getUnknownFields() {
                return unknownFields;
            }

            /**
             * Reads tags until the end or an end-group tag. Tags 17, 25, 33 and 41 are fields 2 to
             * 5 with wire type 1, each eight bytes read by readDouble. Tag 50 is field 6,
             * length-delimited, with one Movie per occurrence.
             */
            private MovieArea(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                initFields();
                // Bit 0x20 here only records that movies_ became a new ArrayList during this
                // parse.
                int mutable_bitField0_ = 0;
                UnknownFieldSet.Builder unknownFields =
                        UnknownFieldSet.newBuilder();
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            default: {
                                if (!parseUnknownField(input, unknownFields,
                                        extensionRegistry, tag)) {
                                    done = true;
                                }
                                break;
                            }
                            case 8: {
                                bitField0_ |= 0x00000001;
                                pageIndex_ = input.readInt32();
                                break;
                            }
                            case 17: {
                                bitField0_ |= 0x00000002;
                                x_ = input.readDouble();
                                break;
                            }
                            case 25: {
                                bitField0_ |= 0x00000004;
                                y_ = input.readDouble();
                                break;
                            }
                            case 33: {
                                bitField0_ |= 0x00000008;
                                width_ = input.readDouble();
                                break;
                            }
                            case 41: {
                                bitField0_ |= 0x00000010;
                                height_ = input.readDouble();
                                break;
                            }
                            case 50: {
                                if ((mutable_bitField0_ & 0x00000020) != 0x00000020) {
                                    movies_ = new ArrayList<Movie>();
                                    mutable_bitField0_ |= 0x00000020;
                                }
                                movies_.add(
                                        input.readMessage(Movie.PARSER, extensionRegistry));
                                break;
                            }
                        }
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (java.io.IOException e) {
                    throw new InvalidProtocolBufferException(
                            e.getMessage()).setUnfinishedMessage(this);
                } finally {
                    // Freezes the list whether parsing ended normally or failed, so a partial
                    // MovieArea exposes no mutable list either.
                    if ((mutable_bitField0_ & 0x00000020) == 0x00000020) {
                        movies_ = Collections.unmodifiableList(movies_);
                    }
                    this.unknownFields = unknownFields.build();
                    makeExtensionsImmutable();
                }
            }

            public static final Descriptors.Descriptor
            getDescriptor() {
                return DSlides.internal_static_protocolbuffer_DSlidesInfo_MovieArea_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return DSlides.internal_static_protocolbuffer_DSlidesInfo_MovieArea_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                MovieArea.class, Builder.class);
            }

            /**
             * DSlidesInfo's parsing constructor calls this through readMessage for each tag-34
             * entry.
             */
            public static Parser<MovieArea> PARSER =
                    new AbstractParser<MovieArea>() {
                        public MovieArea parsePartialFrom(
                                CodedInputStream input,
                                ExtensionRegistryLite extensionRegistry)
                                throws InvalidProtocolBufferException {
                            return new MovieArea(input, extensionRegistry);
                        }
                    };

            @Override
            public Parser<MovieArea> getParserForType() {
                return PARSER;
            }


            public boolean hasPageIndex() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            public int getPageIndex() {
                return pageIndex_;
            }


            public boolean hasX() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            public double getX() {
                return x_;
            }


            public boolean hasY() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }

            public double getY() {
                return y_;
            }


            public boolean hasWidth() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }

            public double getWidth() {
                return width_;
            }


            public boolean hasHeight() {
                return ((bitField0_ & 0x00000010) == 0x00000010);
            }

            public double getHeight() {
                return height_;
            }


            /**
             * Returns the stored list without copying; after parsing it is unmodifiable or the
             * shared empty list.
             */
            public List<Movie> getMoviesList() {
                return movies_;
            }


            public List<? extends MovieOrBuilder>
            getMoviesOrBuilderList() {
                return movies_;
            }


            public int getMoviesCount() {
                return movies_.size();
            }


            public Movie getMovies(int index) {
                return movies_.get(index);
            }


            public MovieOrBuilder getMoviesOrBuilder(
                    int index) {
                return movies_.get(index);
            }

            /**
             * Defaults: zero for pageIndex and the doubles, and the shared empty list for movies.
             */
            private void initFields() {
                pageIndex_ = 0;
                x_ = 0D;
                y_ = 0D;
                width_ = 0D;
                height_ = 0D;
                movies_ = Collections.emptyList();
            }

            /**
             * Demands pageIndex, x, y, width and height, then checks each Movie recursively; an
             * empty movies list passes. The result is memoized.
             */
            public final boolean isInitialized() {
                byte isInitialized = memoizedIsInitialized;
                if (isInitialized != -1) {
                    return isInitialized == 1;
                }

                if (!hasPageIndex()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                if (!hasX()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                if (!hasY()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                if (!hasWidth()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                if (!hasHeight()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
                for (int i = 0; i < getMoviesCount(); i++) {
                    if (!getMovies(i).isInitialized()) {
                        memoizedIsInitialized = 0;
                        return false;
                    }
                }
                memoizedIsInitialized = 1;
                return true;
            }

            /**
             * Scalars are written under fields 1 to 5 first, then one tag-6 record per Movie in
             * list order, then the unknown fields.
             */
            public void writeTo(CodedOutputStream output)
                    throws java.io.IOException {
                getSerializedSize();
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    output.writeInt32(1, pageIndex_);
                }
                if (((bitField0_ & 0x00000002) == 0x00000002)) {
                    output.writeDouble(2, x_);
                }
                if (((bitField0_ & 0x00000004) == 0x00000004)) {
                    output.writeDouble(3, y_);
                }
                if (((bitField0_ & 0x00000008) == 0x00000008)) {
                    output.writeDouble(4, width_);
                }
                if (((bitField0_ & 0x00000010) == 0x00000010)) {
                    output.writeDouble(5, height_);
                }
                for (int i = 0; i < movies_.size(); i++) {
                    output.writeMessage(6, movies_.get(i));
                }
                getUnknownFields().writeTo(output);
            }

            /**
             * Each set double costs 9 bytes, so a MovieArea with pageIndex 3 and no movies totals
             * 2 + 4 × 9 = 38 bytes; each Movie adds its tag, a length varint and its own size.
             */
            public int getSerializedSize() {
                int size = memoizedSerializedSize;
                if (size != -1) {
                    return size;
                }

                size = 0;
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    size += CodedOutputStream
                            .computeInt32Size(1, pageIndex_);
                }
                if (((bitField0_ & 0x00000002) == 0x00000002)) {
                    size += CodedOutputStream
                            .computeDoubleSize(2, x_);
                }
                if (((bitField0_ & 0x00000004) == 0x00000004)) {
                    size += CodedOutputStream
                            .computeDoubleSize(3, y_);
                }
                if (((bitField0_ & 0x00000008) == 0x00000008)) {
                    size += CodedOutputStream
                            .computeDoubleSize(4, width_);
                }
                if (((bitField0_ & 0x00000010) == 0x00000010)) {
                    size += CodedOutputStream
                            .computeDoubleSize(5, height_);
                }
                for (int i = 0; i < movies_.size(); i++) {
                    size += CodedOutputStream
                            .computeMessageSize(6, movies_.get(i));
                }
                size += getUnknownFields().getSerializedSize();
                memoizedSerializedSize = size;
                return size;
            }

            @Override
            protected Object writeReplace()
                    throws ObjectStreamException {
                return super.writeReplace();
            }

            /**
             * These overloads reject input that lacks any of the five scalars or holds an
             * incomplete Movie.
             */
            public static MovieArea parseFrom(
                    ByteString data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static MovieArea parseFrom(
                    ByteString data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static MovieArea parseFrom(byte[] data)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static MovieArea parseFrom(
                    byte[] data,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static MovieArea parseFrom(java.io.InputStream input)
                    throws java.io.IOException {
                return PARSER.parseFrom(input);
            }

            public static MovieArea parseFrom(
                    java.io.InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            public static MovieArea parseDelimitedFrom(java.io.InputStream input)
                    throws java.io.IOException {
                return PARSER.parseDelimitedFrom(input);
            }

            public static MovieArea parseDelimitedFrom(
                    java.io.InputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                return PARSER.parseDelimitedFrom(input, extensionRegistry);
            }

            public static MovieArea parseFrom(
                    CodedInputStream input)
                    throws java.io.IOException {
                return PARSER.parseFrom(input);
            }

            public static MovieArea parseFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                return PARSER.parseFrom(input, extensionRegistry);
            }

            /**
             * Creates an empty MovieArea builder; DSlidesInfo.Builder also obtains these through
             * its field builder for movieAreas.
             */
            public static Builder newBuilder() {
                return Builder.create();
            }

            public Builder newBuilderForType() {
                return newBuilder();
            }

            public static Builder newBuilder(MovieArea prototype) {
                return newBuilder().mergeFrom(prototype);
            }

            public Builder toBuilder() {
                return newBuilder(this);
            }

            @Override
            protected Builder newBuilderForType(
                    BuilderParent parent) {
                Builder builder = new Builder(parent);
                return builder;
            }


            /**
             * Keeps the movies list in one of two modes: a plain list in movies_, or, once
             * getMoviesFieldBuilder has run, a RepeatedFieldBuilder in moviesBuilder_ with movies_
             * set to null. Every list method checks moviesBuilder_ first, and bit 0x20 of
             * bitField0_ marks movies_ as a private mutable copy rather than a shared list.
             */
            public static final class Builder extends
                    GeneratedMessage.Builder<Builder>
                    implements MovieAreaOrBuilder {
                public static final Descriptors.Descriptor
                getDescriptor() {
                    return DSlides.internal_static_protocolbuffer_DSlidesInfo_MovieArea_descriptor;
                }

                protected FieldAccessorTable
                internalGetFieldAccessorTable() {
                    return DSlides.internal_static_protocolbuffer_DSlidesInfo_MovieArea_fieldAccessorTable
                            .ensureFieldAccessorsInitialized(
                                    MovieArea.class, Builder.class);
                }


                private Builder() {
                    maybeForceBuilderInitialization();
                }

                private Builder(
                        BuilderParent parent) {
                    super(parent);
                    maybeForceBuilderInitialization();
                }

                /**
                 * alwaysUseFieldBuilders is a GeneratedMessage flag; when it is on, the builder
                 * enters RepeatedFieldBuilder mode immediately.
                 */
                private void maybeForceBuilderInitialization() {
                    if (MovieArea.alwaysUseFieldBuilders) {
                        getMoviesFieldBuilder();
                    }
                }

                private static Builder create() {
                    return new Builder();
                }

                /**
                 * In RepeatedFieldBuilder mode the field builder is emptied in place rather than
                 * discarded, so it remains the owner of the list.
                 */
                public Builder clear() {
                    super.clear();
                    pageIndex_ = 0;
                    bitField0_ = (bitField0_ & ~0x00000001);
                    x_ = 0D;
                    bitField0_ = (bitField0_ & ~0x00000002);
                    y_ = 0D;
                    bitField0_ = (bitField0_ & ~0x00000004);
                    width_ = 0D;
                    bitField0_ = (bitField0_ & ~0x00000008);
                    height_ = 0D;
                    bitField0_ = (bitField0_ & ~0x00000010);
                    if (moviesBuilder_ == null) {
                        movies_ = Collections.emptyList();
                        bitField0_ = (bitField0_ & ~0x00000020);
                    } else {
                        moviesBuilder_.clear();
                    }
                    return this;
                }

                /**
                 * Builds a partial MovieArea and merges it into a fresh builder; the clone shares
                 * the frozen list but copies it before its own first edit.
                 */
                public Builder clone() {
                    return create().mergeFrom(buildPartial());
                }

                public Descriptors.Descriptor
                getDescriptorForType() {
                    return DSlides.internal_static_protocolbuffer_DSlidesInfo_MovieArea_descriptor;
                }

                public MovieArea getDefaultInstanceForType() {
                    return MovieArea.getDefaultInstance();
                }

                /**
                 * Throws if any scalar is unset or any Movie is incomplete, checking through
                 * MovieArea.isInitialized on the built result.
                 */
                public MovieArea build() {
                    MovieArea result = buildPartial();
                    if (!result.isInitialized()) {
                        throw newUninitializedMessageException(result);
                    }
                    return result;
                }

                /**
                 * Copies the five scalars and their bits the same way Movie.Builder does, then
                 * hands over the movies list.
                 */
                public MovieArea buildPartial() {
                    MovieArea result = new MovieArea(this);
                    int from_bitField0_ = bitField0_;
                    int to_bitField0_ = 0;
                    if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                        to_bitField0_ |= 0x00000001;
                    }
                    result.pageIndex_ = pageIndex_;
                    if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                        to_bitField0_ |= 0x00000002;
                    }
                    result.x_ = x_;
                    if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                        to_bitField0_ |= 0x00000004;
                    }
                    result.y_ = y_;
                    if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                        to_bitField0_ |= 0x00000008;
                    }
                    result.width_ = width_;
                    if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                        to_bitField0_ |= 0x00000010;
                    }
                    result.height_ = height_;
                    // In plain-list mode a private copy is frozen and its 0x20 bit cleared, so the
                    // result and the builder share one unmodifiable list, and the builder's next
                    // edit copies it again through ensureMoviesIsMutable.
                    if (moviesBuilder_ == null) {
                        if (((bitField0_ & 0x00000020) == 0x00000020)) {
                            movies_ = Collections.unmodifiableList(movies_);
                            bitField0_ = (bitField0_ & ~0x00000020);
                        }
                        result.movies_ = movies_;
                    } else {
                        result.movies_ = moviesBuilder_.build();
                    }
                    // The result's bits come only from to_bitField0_, so the builder's 0x20 list
                    // flag never reaches the message.
                    result.bitField0_ = to_bitField0_;
                    onBuilt();
                    return result;
                }

                public Builder mergeFrom(Message other) {
                    if (other instanceof MovieArea) {
                        return mergeFrom((MovieArea) other);
                    } else {
                        super.mergeFrom(other);
                        return this;
                    }
                }

                /**
                 * Scalars present in other overwrite ours, while movies are appended rather than
                 * replaced: 2 movies here merged with 3 there gives 5, ours first.
                 */
                public Builder mergeFrom(MovieArea other) {
                    if (other == MovieArea.getDefaultInstance()) return this;
                    if (other.hasPageIndex()) {
                        setPageIndex(other.getPageIndex());
                    }
                    if (other.hasX()) {
                        setX(other.getX());
                    }
                    if (other.hasY()) {
                        setY(other.getY());
                    }
                    if (other.hasWidth()) {
                        setWidth(other.getWidth());
                    }
                    if (other.hasHeight()) {
                        setHeight(other.getHeight());
                    }
                    if (moviesBuilder_ == null) {
                        // When our list is empty, the other message's list is adopted without
                        // copying and marked as not private (bit 0x20 cleared), so a later edit
                        // copies it first.
                        if (!other.movies_.isEmpty()) {
                            if (movies_.isEmpty()) {
                                movies_ = other.movies_;
                                bitField0_ = (bitField0_ & ~0x00000020);
                            } else {
                                ensureMoviesIsMutable();
                                movies_.addAll(other.movies_);
                            }
                            onChanged();
                        }
                    } else {
                        // In RepeatedFieldBuilder mode with no elements, the field builder is
                        // disposed and the other list adopted; a new field builder is made only
                        // when alwaysUseFieldBuilders asks for one, otherwise the builder returns
                        // to plain-list mode.
                        if (!other.movies_.isEmpty()) {
                            if (moviesBuilder_.isEmpty()) {
                                moviesBuilder_.dispose();
                                moviesBuilder_ = null;
                                movies_ = other.movies_;
                                bitField0_ = (bitField0_ & ~0x00000020);
                                moviesBuilder_ =
                                        MovieArea.alwaysUseFieldBuilders ?
                                                getMoviesFieldBuilder() : null;
                            } else {
                                moviesBuilder_.addAllMessages(other.movies_);
                            }
                        }
                    }
                    this.mergeUnknownFields(other.getUnknownFields());
                    return this;
                }

                /**
                 * Not memoized: the list and scalars can change between calls, and each Movie is
                 * checked through getMovies, which works in either list mode.
                 */
                public final boolean isInitialized() {
                    if (!hasPageIndex()) {

                        return false;
                    }
                    if (!hasX()) {

                        return false;
                    }
                    if (!hasY()) {

                        return false;
                    }
                    if (!hasWidth()) {

                        return false;
                    }
                    if (!hasHeight()) {

                        return false;
                    }
                    for (int i = 0; i < getMoviesCount(); i++) {
                        if (!getMovies(i).isInitialized()) {

                            return false;
                        }
                    }
                    return true;
                }

                /**
                 * Same pattern as Movie.Builder: whatever was parsed before a failure is merged,
                 * then the exception propagates.
                 */
                public Builder mergeFrom(
                        CodedInputStream input,
                        ExtensionRegistryLite extensionRegistry)
                        throws java.io.IOException {
                    MovieArea parsedMessage = null;
                    try {
                        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (MovieArea) e.getUnfinishedMessage();
                        throw e;
                    } finally {
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                private int bitField0_;

                private int pageIndex_;


                public boolean hasPageIndex() {
                    return ((bitField0_ & 0x00000001) == 0x00000001);
                }

                public int getPageIndex() {
                    return pageIndex_;
                }

                public Builder setPageIndex(int value) {
                    bitField0_ |= 0x00000001;
                    pageIndex_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearPageIndex() {
                    bitField0_ = (bitField0_ & ~0x00000001);
                    pageIndex_ = 0;
                    onChanged();
                    return this;
                }

                private double x_;


                public boolean hasX() {
                    return ((bitField0_ & 0x00000002) == 0x00000002);
                }

                public double getX() {
                    return x_;
                }

                public Builder setX(double value) {
                    bitField0_ |= 0x00000002;
                    x_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearX() {
                    bitField0_ = (bitField0_ & ~0x00000002);
                    x_ = 0D;
                    onChanged();
                    return this;
                }

                private double y_;


                public boolean hasY() {
                    return ((bitField0_ & 0x00000004) == 0x00000004);
                }

                public double getY() {
                    return y_;
                }

                public Builder setY(double value) {
                    bitField0_ |= 0x00000004;
                    y_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearY() {
                    bitField0_ = (bitField0_ & ~0x00000004);
                    y_ = 0D;
                    onChanged();
                    return this;
                }

                private double width_;


                public boolean hasWidth() {
                    return ((bitField0_ & 0x00000008) == 0x00000008);
                }

                public double getWidth() {
                    return width_;
                }

                public Builder setWidth(double value) {
                    bitField0_ |= 0x00000008;
                    width_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearWidth() {
                    bitField0_ = (bitField0_ & ~0x00000008);
                    width_ = 0D;
                    onChanged();
                    return this;
                }

                private double height_;


                public boolean hasHeight() {
                    return ((bitField0_ & 0x00000010) == 0x00000010);
                }

                public double getHeight() {
                    return height_;
                }

                public Builder setHeight(double value) {
                    bitField0_ |= 0x00000010;
                    height_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearHeight() {
                    bitField0_ = (bitField0_ & ~0x00000010);
                    height_ = 0D;
                    onChanged();
                    return this;
                }

                /**
                 * Shared empty list until the first edit; bit 0x20 stays clear, so an edit copies
                 * it rather than mutating it.
                 */
                private List<Movie> movies_ =
                        Collections.emptyList();

                /**
                 * Copy on write: a new ArrayList is made only when bit 0x20 is clear, meaning the
                 * current list is the shared empty list or one taken from a message; later edits
                 * go straight to the copy.
                 */
                private void ensureMoviesIsMutable() {
                    if (!((bitField0_ & 0x00000020) == 0x00000020)) {
                        movies_ = new ArrayList<Movie>(movies_);
                        bitField0_ |= 0x00000020;
                    }
                }

                private RepeatedFieldBuilder<
                        Movie, Movie.Builder, MovieOrBuilder> moviesBuilder_;


                /**
                 * Wraps the current list read-only in plain-list mode; in RepeatedFieldBuilder
                 * mode the field builder supplies the list.
                 */
                public List<Movie> getMoviesList() {
                    if (moviesBuilder_ == null) {
                        return Collections.unmodifiableList(movies_);
                    } else {
                        return moviesBuilder_.getMessageList();
                    }
                }


                public int getMoviesCount() {
                    if (moviesBuilder_ == null) {
                        return movies_.size();
                    } else {
                        return moviesBuilder_.getCount();
                    }
                }


                public Movie getMovies(int index) {
                    if (moviesBuilder_ == null) {
                        return movies_.get(index);
                    } else {
                        return moviesBuilder_.getMessage(index);
                    }
                }


                /**
                 * Replaces the element at index, which must be between 0 and count minus one; in
                 * plain-list mode null is rejected before any copy is made.
                 */
                public Builder setMovies(
                        int index, Movie value) {
                    if (moviesBuilder_ == null) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        ensureMoviesIsMutable();
                        movies_.set(index, value);
                        onChanged();
                    } else {
                        moviesBuilder_.setMessage(index, value);
                    }
                    return this;
                }


                /**
                 * builderForValue.build() runs now, so an incomplete Movie builder throws here,
                 * and later edits to that builder do not reach this list.
                 */
                public Builder setMovies(
                        int index, Movie.Builder builderForValue) {
                    if (moviesBuilder_ == null) {
                        ensureMoviesIsMutable();
                        movies_.set(index, builderForValue.build());
                        onChanged();
                    } else {
                        moviesBuilder_.setMessage(index, builderForValue.build());
                    }
                    return this;
                }


                /**
                 * Appends at the end; in plain-list mode the first add after a build or merge
                 * copies the shared list first.
                 */
                public Builder addMovies(Movie value) {
                    if (moviesBuilder_ == null) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        ensureMoviesIsMutable();
                        movies_.add(value);
                        onChanged();
                    } else {
                        moviesBuilder_.addMessage(value);
                    }
                    return this;
                }


                /**
                 * Inserts and shifts later elements right; an index equal to the count appends.
                 */
                public Builder addMovies(
                        int index, Movie value) {
                    if (moviesBuilder_ == null) {
                        if (value == null) {
                            throw new NullPointerException();
                        }
                        ensureMoviesIsMutable();
                        movies_.add(index, value);
                        onChanged();
                    } else {
                        moviesBuilder_.addMessage(index, value);
                    }
                    return this;
                }


                public Builder addMovies(
                        Movie.Builder builderForValue) {
                    if (moviesBuilder_ == null) {
                        ensureMoviesIsMutable();
                        movies_.add(builderForValue.build());
                        onChanged();
                    } else {
                        moviesBuilder_.addMessage(builderForValue.build());
                    }
                    return this;
                }


                public Builder addMovies(
                        int index, Movie.Builder builderForValue) {
                    if (moviesBuilder_ == null) {
                        ensureMoviesIsMutable();
                        movies_.add(index, builderForValue.build());
                        onChanged();
                    } else {
                        moviesBuilder_.addMessage(index, builderForValue.build());
                    }
                    return this;
                }


                /**
                 * Appends in iteration order through the base builder's addAll helper after making
                 * movies_ private.
                 */
                public Builder addAllMovies(
                        Iterable<? extends Movie> values) {
                    if (moviesBuilder_ == null) {
                        ensureMoviesIsMutable();
                        super.addAll(values, movies_);
                        onChanged();
                    } else {
                        moviesBuilder_.addAllMessages(values);
                    }
                    return this;
                }


                /**
                 * Plain-list mode returns to the shared empty list and clears the private-copy bit
                 * instead of emptying the old list, which a built message may still hold.
                 */
                public Builder clearMovies() {
                    if (moviesBuilder_ == null) {
                        movies_ = Collections.emptyList();
                        bitField0_ = (bitField0_ & ~0x00000020);
                        onChanged();
                    } else {
                        moviesBuilder_.clear();
                    }
                    return this;
                }


                /**
                 * Removes one element and shifts later ones left; an index outside the list throws
                 * from the list.
                 */
                public Builder removeMovies(int index) {
                    if (moviesBuilder_ == null) {
                        ensureMoviesIsMutable();
                        movies_.remove(index);
                        onChanged();
                    } else {
                        moviesBuilder_.remove(index);
                    }
                    return this;
                }


                /**
                 * Switches into RepeatedFieldBuilder mode and returns a live builder for the
                 * element, whose edits show up in this builder's later build.
                 */
                public Movie.Builder getMoviesBuilder(
                        int index) {
                    return getMoviesFieldBuilder().getBuilder(index);
                }


                public MovieOrBuilder getMoviesOrBuilder(
                        int index) {
                    if (moviesBuilder_ == null) {
                        return movies_.get(index);
                    } else {
                        return moviesBuilder_.getMessageOrBuilder(index);
                    }
                }


                public List<? extends MovieOrBuilder>
                getMoviesOrBuilderList() {
                    if (moviesBuilder_ != null) {
                        return moviesBuilder_.getMessageOrBuilderList();
                    } else {
                        return Collections.unmodifiableList(movies_);
                    }
                }


                /**
                 * Appends an element starting from Movie's default instance and returns its live
                 * builder; the element counts toward getMoviesCount at once, and build fails while
                 * its fid, oriMd5 or oriSize is unset.
                 */
                public Movie.Builder addMoviesBuilder() {
                    return getMoviesFieldBuilder().addBuilder(
                            Movie.getDefaultInstance());
                }


                public Movie.Builder addMoviesBuilder(
                        int index) {
                    return getMoviesFieldBuilder().addBuilder(
                            index, Movie.getDefaultInstance());
                }


                /**
                 * Switches to RepeatedFieldBuilder mode; the returned list holds a live builder
                 * per element.
                 */
                public List<Movie.Builder>
                getMoviesBuilderList() {
                    return getMoviesFieldBuilder().getBuilderList();
                }

                /**
                 * Created lazily from the current list, passing whether that list is a private
                 * copy (bit 0x20) so the field builder knows whether it must copy before changing
                 * it, plus the parent for change notifications. movies_ is then set to null so no
                 * code path uses the stale list.
                 */
                private RepeatedFieldBuilder<
                        Movie, Movie.Builder, MovieOrBuilder>
                getMoviesFieldBuilder() {
                    if (moviesBuilder_ == null) {
                        moviesBuilder_ = new RepeatedFieldBuilder<
                                Movie, Movie.Builder, MovieOrBuilder>(
                                movies_,
                                ((bitField0_ & 0x00000020) == 0x00000020),
                                getParentForChildren(),
                                isClean());
                        movies_ = null;
                    }
                    return moviesBuilder_;
                }
            }
        }

        /**
         * This builder's bitField0_ differs from the message's. Bits 0x01 to 0x08 match, 0x10
         * marks movieAreas_ as a private mutable copy, and operationRecordFid, soundRecordFid,
         * width, height and isEnglish use 0x20, 0x40, 0x80, 0x100 and 0x200, one bit higher than
         * in DSlidesInfo; buildPartial shifts them back.
         */
        public static final class Builder extends
                GeneratedMessage.Builder<Builder>
                implements DSlidesInfoOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return DSlides.internal_static_protocolbuffer_DSlidesInfo_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return DSlides.internal_static_protocolbuffer_DSlidesInfo_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                DSlidesInfo.class, Builder.class);
            }


            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            /**
             * When alwaysUseFieldBuilders is on, the movieAreas list starts in
             * RepeatedFieldBuilder mode.
             */
            private void maybeForceBuilderInitialization() {
                if (DSlidesInfo.alwaysUseFieldBuilders) {
                    getMovieAreasFieldBuilder();
                }
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Clears each presence bit in the builder layout, up to 0x200 for isEnglish, along
             * with the 0x10 list flag when in plain-list mode.
             */
            public Builder clear() {
                super.clear();
                oriFileName_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                slidesFid_ = 0;
                bitField0_ = (bitField0_ & ~0x00000002);
                slidesSize_ = 0L;
                bitField0_ = (bitField0_ & ~0x00000004);
                duration_ = 0;
                bitField0_ = (bitField0_ & ~0x00000008);
                if (movieAreasBuilder_ == null) {
                    movieAreas_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000010);
                } else {
                    movieAreasBuilder_.clear();
                }
                operationRecordFid_ = 0;
                bitField0_ = (bitField0_ & ~0x00000020);
                soundRecordFid_ = 0;
                bitField0_ = (bitField0_ & ~0x00000040);
                width_ = 0D;
                bitField0_ = (bitField0_ & ~0x00000080);
                height_ = 0D;
                bitField0_ = (bitField0_ & ~0x00000100);
                isEnglish_ = false;
                bitField0_ = (bitField0_ & ~0x00000200);
                return this;
            }

            /**
             * Builds a partial message and merges it into a new builder, so even a builder lacking
             * required fields can be cloned.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return DSlides.internal_static_protocolbuffer_DSlidesInfo_descriptor;
            }

            public DSlidesInfo getDefaultInstanceForType() {
                return DSlidesInfo.getDefaultInstance();
            }

            /**
             * Throws unless all six demanded scalars are set and each MovieArea, with its movies,
             * is complete.
             */
            public DSlidesInfo build() {
                DSlidesInfo result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * The first four fields keep the same bits in builder and message; the movieAreas list
             * is handed over next, and the remaining fields are remapped.
             */
            public DSlidesInfo buildPartial() {
                DSlidesInfo result = new DSlidesInfo(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ |= 0x00000001;
                }
                result.oriFileName_ = oriFileName_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ |= 0x00000002;
                }
                result.slidesFid_ = slidesFid_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ |= 0x00000004;
                }
                result.slidesSize_ = slidesSize_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ |= 0x00000008;
                }
                result.duration_ = duration_;
                // A private list copy is frozen and its 0x10 flag cleared, so the message and
                // builder share one unmodifiable list until the builder's next edit copies it.
                if (movieAreasBuilder_ == null) {
                    if (((bitField0_ & 0x00000010) == 0x00000010)) {
                        movieAreas_ = Collections.unmodifiableList(movieAreas_);
                        bitField0_ = (bitField0_ & ~0x00000010);
                    }
                    result.movieAreas_ = movieAreas_;
                } else {
                    result.movieAreas_ = movieAreasBuilder_.build();
                }
                // Builder bit 0x20 becomes message bit 0x10. For example, a builder with
                // operationRecordFid and isEnglish set holds 0x220, and the result gets 0x10 |
                // 0x100 = 0x110, which DSlidesInfo.hasOperationRecordFid and hasIsEnglish read.
                if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                    to_bitField0_ |= 0x00000010;
                }
                result.operationRecordFid_ = operationRecordFid_;
                if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                    to_bitField0_ |= 0x00000020;
                }
                result.soundRecordFid_ = soundRecordFid_;
                if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
                    to_bitField0_ |= 0x00000040;
                }
                result.width_ = width_;
                if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
                    to_bitField0_ |= 0x00000080;
                }
                result.height_ = height_;
                if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
                    to_bitField0_ |= 0x00000100;
                }
                result.isEnglish_ = isEnglish_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            /**
             * A DSlidesInfo takes the typed path below; any other message is merged reflectively
             * by the base builder.
             */
            public Builder mergeFrom(Message other) {
                if (other instanceof DSlidesInfo) {
                    return mergeFrom((DSlidesInfo) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Present scalars in other overwrite ours, going through the setters so they land on
             * builder-layout bits; oriFileName is copied as stored to avoid a conversion, and
             * movieAreas entries are appended after ours.
             */
            public Builder mergeFrom(DSlidesInfo other) {
                if (other == DSlidesInfo.getDefaultInstance()) return this;
                if (other.hasOriFileName()) {
                    bitField0_ |= 0x00000001;
                    oriFileName_ = other.oriFileName_;
                    onChanged();
                }
                if (other.hasSlidesFid()) {
                    setSlidesFid(other.getSlidesFid());
                }
                if (other.hasSlidesSize()) {
                    setSlidesSize(other.getSlidesSize());
                }
                if (other.hasDuration()) {
                    setDuration(other.getDuration());
                }
                // When our list is empty, other's list is adopted without copying and flagged as
                // shared; otherwise it is copied privately and extended.
                if (movieAreasBuilder_ == null) {
                    if (!other.movieAreas_.isEmpty()) {
                        if (movieAreas_.isEmpty()) {
                            movieAreas_ = other.movieAreas_;
                            bitField0_ = (bitField0_ & ~0x00000010);
                        } else {
                            ensureMovieAreasIsMutable();
                            movieAreas_.addAll(other.movieAreas_);
                        }
                        onChanged();
                    }
                } else {
                    // An empty field builder is disposed and the other list adopted, mirroring the
                    // plain-list case; a non-empty one appends the messages.
                    if (!other.movieAreas_.isEmpty()) {
                        if (movieAreasBuilder_.isEmpty()) {
                            movieAreasBuilder_.dispose();
                            movieAreasBuilder_ = null;
                            movieAreas_ = other.movieAreas_;
                            bitField0_ = (bitField0_ & ~0x00000010);
                            movieAreasBuilder_ =
                                    DSlidesInfo.alwaysUseFieldBuilders ?
                                            getMovieAreasFieldBuilder() : null;
                        } else {
                            movieAreasBuilder_.addAllMessages(other.movieAreas_);
                        }
                    }
                }
                if (other.hasOperationRecordFid()) {
                    setOperationRecordFid(other.getOperationRecordFid());
                }
                if (other.hasSoundRecordFid()) {
                    setSoundRecordFid(other.getSoundRecordFid());
                }
                if (other.hasWidth()) {
                    setWidth(other.getWidth());
                }
                if (other.hasHeight()) {
                    setHeight(other.getHeight());
                }
                if (other.hasIsEnglish()) {
                    setIsEnglish(other.getIsEnglish());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            /**
             * Not memoized, since the builder can change; it uses the builder's own hasX methods,
             * which read builder-layout bits.
             */
            public final boolean isInitialized() {
                if (!hasOriFileName()) {

                    return false;
                }
                if (!hasSlidesFid()) {

                    return false;
                }
                if (!hasDuration()) {

                    return false;
                }
                if (!hasWidth()) {

                    return false;
                }
                if (!hasHeight()) {

                    return false;
                }
                if (!hasIsEnglish()) {

                    return false;
                }
                for (int i = 0; i < getMovieAreasCount(); i++) {
                    if (!getMovieAreas(i).isInitialized()) {

                        return false;
                    }
                }
                return true;
            }

            /**
             * Merges whatever was parsed before a failure, then rethrows; a successful parse
             * merges in full, and incomplete data is accepted here because parsePartialFrom does
             * not check.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                DSlidesInfo parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (DSlidesInfo) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private int bitField0_;

            /**
             * Empty String default, so the getters work before any setter has run.
             */
            private Object oriFileName_ = "";

            public boolean hasOriFileName() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            /**
             * Stores the decoded String whether or not the bytes were valid UTF-8, unlike the
             * message getter.
             */
            public String getOriFileName() {
                Object ref = oriFileName_;
                if (!(ref instanceof String)) {
                    String s = ((ByteString) ref).toStringUtf8();
                    oriFileName_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString
            getOriFileNameBytes() {
                Object ref = oriFileName_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    oriFileName_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * Null is rejected; an empty string is accepted and counts as present for
             * isInitialized.
             */
            public Builder setOriFileName(
                    String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                oriFileName_ = value;
                onChanged();
                return this;
            }

            /**
             * Restores the default instance's empty string and clears bit 0x01, so build fails
             * until the field is set again.
             */
            public Builder clearOriFileName() {
                bitField0_ = (bitField0_ & ~0x00000001);
                oriFileName_ = getDefaultInstance().getOriFileName();
                onChanged();
                return this;
            }

            /**
             * Stores raw bytes without a UTF-8 check; writeTo emits them unchanged.
             */
            public Builder setOriFileNameBytes(
                    ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000001;
                oriFileName_ = value;
                onChanged();
                return this;
            }

            private int slidesFid_;


            public boolean hasSlidesFid() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }

            public int getSlidesFid() {
                return slidesFid_;
            }

            /**
             * Any int is accepted, 0 included; the bit marks it present, so it is written even
             * when 0.
             */
            public Builder setSlidesFid(int value) {
                bitField0_ |= 0x00000002;
                slidesFid_ = value;
                onChanged();
                return this;
            }

            public Builder clearSlidesFid() {
                bitField0_ = (bitField0_ & ~0x00000002);
                slidesFid_ = 0;
                onChanged();
                return this;
            }

            private long slidesSize_;


            public boolean hasSlidesSize() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }

            public long getSlidesSize() {
                return slidesSize_;
            }

            /**
             * Builder bit 0x04, which buildPartial maps to the same bit in the message.
             */
            public Builder setSlidesSize(long value) {
                bitField0_ |= 0x00000004;
                slidesSize_ = value;
                onChanged();
                return this;
            }

            public Builder clearSlidesSize() {
                bitField0_ = (bitField0_ & ~0x00000004);
                slidesSize_ = 0L;
                onChanged();
                return this;
            }

            private int duration_;


            public boolean hasDuration() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }

            public int getDuration() {
                return duration_;
            }

            /**
             * Duration is demanded by isInitialized, so build fails until this setter has run,
             * even for a value of 0.
             */
            public Builder setDuration(int value) {
                bitField0_ |= 0x00000008;
                duration_ = value;
                onChanged();
                return this;
            }

            public Builder clearDuration() {
                bitField0_ = (bitField0_ & ~0x00000008);
                duration_ = 0;
                onChanged();
                return this;
            }

            private List<MovieArea> movieAreas_ =
                    Collections.emptyList();

            /**
             * Copy on write: movieAreas_ is copied into a new ArrayList only when bit 0x10 is
             * clear, that is, while it is the shared empty list or a list taken from a message.
             */
            private void ensureMovieAreasIsMutable() {
                if (!((bitField0_ & 0x00000010) == 0x00000010)) {
                    movieAreas_ = new ArrayList<MovieArea>(movieAreas_);
                    bitField0_ |= 0x00000010;
                }
            }

            private RepeatedFieldBuilder<
                    MovieArea, MovieArea.Builder, MovieAreaOrBuilder> movieAreasBuilder_;


            /**
             * Read-only wrapper in plain-list mode; in RepeatedFieldBuilder mode the field builder
             * supplies the list.
             */
            public List<MovieArea> getMovieAreasList() {
                if (movieAreasBuilder_ == null) {
                    return Collections.unmodifiableList(movieAreas_);
                } else {
                    return movieAreasBuilder_.getMessageList();
                }
            }


            public int getMovieAreasCount() {
                if (movieAreasBuilder_ == null) {
                    return movieAreas_.size();
                } else {
                    return movieAreasBuilder_.getCount();
                }
            }


            public MovieArea getMovieAreas(int index) {
                if (movieAreasBuilder_ == null) {
                    return movieAreas_.get(index);
                } else {
                    return movieAreasBuilder_.getMessage(index);
                }
            }


            /**
             * Replaces the element at index, which must already exist; null is rejected in
             * plain-list mode.
             */
            public Builder setMovieAreas(
                    int index, MovieArea value) {
                if (movieAreasBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureMovieAreasIsMutable();
                    movieAreas_.set(index, value);
                    onChanged();
                } else {
                    movieAreasBuilder_.setMessage(index, value);
                }
                return this;
            }


            /**
             * Calls build() on the given builder now, so an incomplete MovieArea builder throws
             * here, and later edits to it are not seen.
             */
            public Builder setMovieAreas(
                    int index, MovieArea.Builder builderForValue) {
                if (movieAreasBuilder_ == null) {
                    ensureMovieAreasIsMutable();
                    movieAreas_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    movieAreasBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }


            /**
             * Appends at the end; the first add after a build or merge copies the shared list
             * first.
             */
            public Builder addMovieAreas(MovieArea value) {
                if (movieAreasBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureMovieAreasIsMutable();
                    movieAreas_.add(value);
                    onChanged();
                } else {
                    movieAreasBuilder_.addMessage(value);
                }
                return this;
            }


            public Builder addMovieAreas(
                    int index, MovieArea value) {
                if (movieAreasBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureMovieAreasIsMutable();
                    movieAreas_.add(index, value);
                    onChanged();
                } else {
                    movieAreasBuilder_.addMessage(index, value);
                }
                return this;
            }


            public Builder addMovieAreas(
                    MovieArea.Builder builderForValue) {
                if (movieAreasBuilder_ == null) {
                    ensureMovieAreasIsMutable();
                    movieAreas_.add(builderForValue.build());
                    onChanged();
                } else {
                    movieAreasBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }


            public Builder addMovieAreas(
                    int index, MovieArea.Builder builderForValue) {
                if (movieAreasBuilder_ == null) {
                    ensureMovieAreasIsMutable();
                    movieAreas_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    movieAreasBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }


            /**
             * Appends in iteration order through the base builder's addAll helper after making the
             * list private.
             */
            public Builder addAllMovieAreas(
                    Iterable<? extends MovieArea> values) {
                if (movieAreasBuilder_ == null) {
                    ensureMovieAreasIsMutable();
                    super.addAll(values, movieAreas_);
                    onChanged();
                } else {
                    movieAreasBuilder_.addAllMessages(values);
                }
                return this;
            }


            /**
             * Returns to the shared empty list rather than emptying a list that a built message
             * may hold.
             */
            public Builder clearMovieAreas() {
                if (movieAreasBuilder_ == null) {
                    movieAreas_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000010);
                    onChanged();
                } else {
                    movieAreasBuilder_.clear();
                }
                return this;
            }


            /**
             * Removes one element and shifts later ones left; an index outside the list throws
             * from the list.
             */
            public Builder removeMovieAreas(int index) {
                if (movieAreasBuilder_ == null) {
                    ensureMovieAreasIsMutable();
                    movieAreas_.remove(index);
                    onChanged();
                } else {
                    movieAreasBuilder_.remove(index);
                }
                return this;
            }


            /**
             * Switches into RepeatedFieldBuilder mode and returns the live builder for that
             * element.
             */
            public MovieArea.Builder getMovieAreasBuilder(
                    int index) {
                return getMovieAreasFieldBuilder().getBuilder(index);
            }


            public MovieAreaOrBuilder getMovieAreasOrBuilder(
                    int index) {
                if (movieAreasBuilder_ == null) {
                    return movieAreas_.get(index);
                } else {
                    return movieAreasBuilder_.getMessageOrBuilder(index);
                }
            }


            public List<? extends MovieAreaOrBuilder>
            getMovieAreasOrBuilderList() {
                if (movieAreasBuilder_ != null) {
                    return movieAreasBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(movieAreas_);
                }
            }


            /**
             * Appends a MovieArea starting from defaults; until its five scalars are set, build of
             * this DSlidesInfo fails.
             */
            public MovieArea.Builder addMovieAreasBuilder() {
                return getMovieAreasFieldBuilder().addBuilder(
                        MovieArea.getDefaultInstance());
            }


            public MovieArea.Builder addMovieAreasBuilder(
                    int index) {
                return getMovieAreasFieldBuilder().addBuilder(
                        index, MovieArea.getDefaultInstance());
            }


            public List<MovieArea.Builder>
            getMovieAreasBuilderList() {
                return getMovieAreasFieldBuilder().getBuilderList();
            }

            /**
             * Created lazily from the current list, with bit 0x10 telling the field builder
             * whether the list is already a private copy; movieAreas_ is then nulled so only the
             * field builder is used.
             */
            private RepeatedFieldBuilder<
                    MovieArea, MovieArea.Builder, MovieAreaOrBuilder>
            getMovieAreasFieldBuilder() {
                if (movieAreasBuilder_ == null) {
                    movieAreasBuilder_ = new RepeatedFieldBuilder<
                            MovieArea, MovieArea.Builder, MovieAreaOrBuilder>(
                            movieAreas_,
                            ((bitField0_ & 0x00000010) == 0x00000010),
                            getParentForChildren(),
                            isClean());
                    movieAreas_ = null;
                }
                return movieAreasBuilder_;
            }

            private int operationRecordFid_;


            public boolean hasOperationRecordFid() {
                return ((bitField0_ & 0x00000020) == 0x00000020);
            }

            public int getOperationRecordFid() {
                return operationRecordFid_;
            }

            /**
             * Uses builder bit 0x20, not the message's 0x10, because 0x10 here is the movieAreas
             * private-copy flag; mixing them would make a list edit look like a set
             * operationRecordFid.
             */
            public Builder setOperationRecordFid(int value) {
                bitField0_ |= 0x00000020;
                operationRecordFid_ = value;
                onChanged();
                return this;
            }

            public Builder clearOperationRecordFid() {
                bitField0_ = (bitField0_ & ~0x00000020);
                operationRecordFid_ = 0;
                onChanged();
                return this;
            }

            private int soundRecordFid_;


            public boolean hasSoundRecordFid() {
                return ((bitField0_ & 0x00000040) == 0x00000040);
            }

            public int getSoundRecordFid() {
                return soundRecordFid_;
            }

            /**
             * Builder bit 0x40, which becomes message bit 0x20 in buildPartial.
             */
            public Builder setSoundRecordFid(int value) {
                bitField0_ |= 0x00000040;
                soundRecordFid_ = value;
                onChanged();
                return this;
            }

            public Builder clearSoundRecordFid() {
                bitField0_ = (bitField0_ & ~0x00000040);
                soundRecordFid_ = 0;
                onChanged();
                return this;
            }

            private double width_;


            public boolean hasWidth() {
                return ((bitField0_ & 0x00000080) == 0x00000080);
            }

            public double getWidth() {
                return width_;
            }

            /**
             * Builder bit 0x80, which becomes message bit 0x40; width is demanded by
             * isInitialized.
             */
            public Builder setWidth(double value) {
                bitField0_ |= 0x00000080;
                width_ = value;
                onChanged();
                return this;
            }

            public Builder clearWidth() {
                bitField0_ = (bitField0_ & ~0x00000080);
                width_ = 0D;
                onChanged();
                return this;
            }

            private double height_;


            public boolean hasHeight() {
                return ((bitField0_ & 0x00000100) == 0x00000100);
            }

            public double getHeight() {
                return height_;
            }

            /**
             * Builder bit 0x100, which becomes message bit 0x80; height is demanded by
             * isInitialized.
             */
            public Builder setHeight(double value) {
                bitField0_ |= 0x00000100;
                height_ = value;
                onChanged();
                return this;
            }

            public Builder clearHeight() {
                bitField0_ = (bitField0_ & ~0x00000100);
                height_ = 0D;
                onChanged();
                return this;
            }

            private boolean isEnglish_;


            public boolean hasIsEnglish() {
                return ((bitField0_ & 0x00000200) == 0x00000200);
            }

            public boolean getIsEnglish() {
                return isEnglish_;
            }

            /**
             * Builder bit 0x200, which becomes message bit 0x100. Build fails unless this has been
             * called, even to set false, because isInitialized checks presence rather than value.
             */
            public Builder setIsEnglish(boolean value) {
                bitField0_ |= 0x00000200;
                isEnglish_ = value;
                onChanged();
                return this;
            }

            /**
             * Clears bit 0x200 and resets the value to false, after which build fails until
             * setIsEnglish runs again.
             */
            public Builder clearIsEnglish() {
                bitField0_ = (bitField0_ & ~0x00000200);
                isEnglish_ = false;
                onChanged();
                return this;
            }
        }
    }


}
