/*
 * Holds a fixed text configuration for the IAMF encoder, which IamfEncoderWrapper.create passes to
 * IamfEncoder.configure through getConfigText. It describes one scene-based first-order ambisonics
 * element made of four mono LPCM substreams, 32-bit little-endian float at 48000 Hz in frames of
 * 1536 samples. It also describes one mix presentation rendered binaurally for headphones, with
 * zero default mix gains and temporal delimiters turned off.
 */
package app.audio.wav;

public final class IamfConfigText {

  /**
   * Single shared instance; all content is static, so it carries no state of its own.
   */
  public static final IamfConfigText INSTANCE = new IamfConfigText();

  /**
   * The ids refer to each other: audio element 300 appears in the frame metadata, the element and
   * the sub-mix, and codec config 200 appears in both the codec and the element. Substreams 0 to 3
   * match the four channel ids and the channel mapping, so changing one id means changing every
   * reference to it. FLOAT32 agrees with sample_size 32, and both parameter rates equal the 48000
   * Hz sample rate.
   */
  public static final String CONFIG_TEXT =
      """
      audio_frame_metadata {
        samples_to_trim_at_end_includes_padding: false
        samples_to_trim_at_start_includes_codec_delay: false
        samples_to_trim_at_end: 0
        samples_to_trim_at_start: 0
        audio_element_id: 300
        sample_format: SAMPLE_FORMAT_FLOAT32
        channel_metadatas: [
          { channel_id: 0 channel_label: CHANNEL_LABEL_A_0 },
          { channel_id: 1 channel_label: CHANNEL_LABEL_A_1 },
          { channel_id: 2 channel_label: CHANNEL_LABEL_A_2 },
          { channel_id: 3 channel_label: CHANNEL_LABEL_A_3 }
        ]
      }

      ia_sequence_header_metadata {
        primary_profile: PROFILE_VERSION_SIMPLE
        additional_profile: PROFILE_VERSION_SIMPLE
      }

      codec_config_metadata {
        codec_config_id: 200
        codec_config {
          codec_id: CODEC_ID_LPCM
          num_samples_per_frame: 1536
          decoder_config_lpcm {
            sample_format_flags: LPCM_LITTLE_ENDIAN
            sample_size: 32
            sample_rate: 48000
          }
        }
      }

      audio_element_metadata {
        audio_element_id: 300
        audio_element_type: AUDIO_ELEMENT_SCENE_BASED
        reserved: 0
        codec_config_id: 200
        audio_substream_ids: [0, 1, 2, 3]
        ambisonics_config {
          ambisonics_mode: AMBISONICS_MODE_MONO
          ambisonics_mono_config {
            output_channel_count: 4
            substream_count: 4
            channel_mapping: [0, 1, 2, 3]
          }
        }
      }

      mix_presentation_metadata {
        mix_presentation_id: 42
        annotations_language: ["en-us"]
        localized_presentation_annotations: ["Default Mix Presentation"]
        sub_mixes {
          audio_elements {
            audio_element_id: 300
            localized_element_annotations: ["First-order Ambisonics"]
            rendering_config {
              headphones_rendering_mode: HEADPHONES_RENDERING_MODE_BINAURAL
            }
            element_mix_gain {
              param_definition {
                parameter_id: 999  # Non-existent; default will be used
                parameter_rate: 48000
                param_definition_mode: 1
                reserved: 0
              }
              default_mix_gain: 0
            }
          }
          output_mix_gain {
            param_definition {
              parameter_id: 998  # Non-existent; default will be used
              parameter_rate: 48000
              param_definition_mode: 1
              reserved: 0
            }
            default_mix_gain: 0
          }
          layouts {
            loudness_layout {
              layout_type: LAYOUT_TYPE_LOUDSPEAKERS_SS_CONVENTION
              ss_layout {
                sound_system: SOUND_SYSTEM_A_0_2_0
                reserved: 0
              }
            }
            loudness {
              info_type_bit_masks: []
            }
          }
        }
      }

      temporal_delimiter_metadata {
        enable_temporal_delimiters: false
      }""";


  /**
   * Returns the same constant string on every call.
   */
  public static final String getConfigText() {
    return CONFIG_TEXT;
  }

}
